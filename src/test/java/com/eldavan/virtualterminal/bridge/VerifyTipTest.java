/*
 * Checks the VerifyTip round trip between MerapiBridgeMessageProcessor and an IngenicoDevice. Each
 * test sends the request through requestTip, and every message the processor sends back on the
 * connection lands in replies. The second test then raises TipData notifications on the device and
 * reads the answers the processor forwards on that same connection.
 */
package com.eldavan.virtualterminal.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.eldavan.virtualterminal.bridge.model.TipData;
import com.eldavan.virtualterminal.bridge.model.TipDataStatus;
import com.eldavan.virtualterminal.bridge.vo.TipFormRequestVO;
import com.eldavan.virtualterminal.ingenico.IngenicoDevice;
import jpos.LineDisplay;
import jpos.MSR;
import jpos.PINPad;
import jpos.SignatureCapture;
import merapi.IBridgeConnection;
import merapi.messages.IMessage;
import merapi.messages.Message;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * VerifyTip through the processor and a JavaPOS terminal, joined as VirtualTerminalBridge joins
 * them.
 */
class VerifyTipTest {
    private final List<IMessage> replies = new ArrayList<>();
    /**
     * The connection records every message sent through it, so the tests read the processor's
     * replies in the order they were sent.
     */
    private final IBridgeConnection connection = replies::add;
    private MerapiBridgeMessageProcessor processor;
    private IngenicoDevice device;

    @BeforeEach
    void setUp() {
        processor = new MerapiBridgeMessageProcessor(new WindowsPowerMonitor());
        device = new IngenicoDevice(new Properties(), new MSR(), new PINPad(), new SignatureCapture(), new LineDisplay());
        // Registering the device before any message means the request reaches this same device,
        // whose tip notifications the second test later raises.
        processor.setHumanInterfaceService(device);
    }

    private void requestTip() throws Exception {
        // Fills all four tip options before handing the request to the processor under the message
        // type VerifyTip.
        TipFormRequestVO tip = new TipFormRequestVO();
        tip.setOption1("100");
        tip.setOption2("200");
        tip.setOption3("300");
        tip.setOption4("400");
        processor.handleMessage(new Message("VerifyTip", tip), connection);
    }

    @Test
    void terminalThatCannotShowTheTipAnswersError() throws Exception {
        // The terminal names no keyboard entry to read the choice from, so it reports ERROR.
        requestTip();
        assertEquals(1, replies.size());
        assertEquals("VerifyTip", replies.get(0).getType());
        assertEquals("ERROR", replies.get(0).getData());
    }

    @Test
    void customerChoiceAndCancelAreAnswered() throws Exception {
        requestTip();
        // Drops whatever the request itself produced, so indexes 0 and 1 below hold only the
        // answers to the two notifications, in order.
        replies.clear();
        TipData chosen = new TipData();
        chosen.setStatus(TipDataStatus.SUCCESS);
        chosen.setSelectedOption(2);
        device.notifyTipData(chosen);
        TipData cancelled = new TipData();
        cancelled.setStatus(TipDataStatus.CANCEL);
        device.notifyTipData(cancelled);
        // A SUCCESS notification comes back as the selected option number, here 2; a CANCEL
        // notification comes back as the text of its status.
        assertEquals(2, replies.get(0).getData());
        assertEquals("CANCEL", replies.get(1).getData());
    }
}
