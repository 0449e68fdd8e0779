// Stand-in for Hypercom's comm service (vendor SDK, not available): the base of the line options.
package com.hypercom.commservice;

import java.io.Serializable;

public class IODriverOptions implements Serializable {
}
