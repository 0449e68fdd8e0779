// Stand-in for Hypercom's FPE SDK (vendor SDK, not available): an event of the terminal
package com.hypercom.fpe.event;

public class EvtPinBlock {
}
