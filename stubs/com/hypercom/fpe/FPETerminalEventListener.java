// Stand-in for Hypercom's FPE SDK (vendor SDK, not available): receives the events of the terminal
package com.hypercom.fpe;

import com.hypercom.fpe.event.EvtButtonReturnKey;
import com.hypercom.fpe.event.EvtCashbackAmount;
import com.hypercom.fpe.event.EvtCheckBoxState;
import com.hypercom.fpe.event.EvtConnectionState;
import com.hypercom.fpe.event.EvtCustomerActivatedState;
import com.hypercom.fpe.event.EvtDirectIO;
import com.hypercom.fpe.event.EvtEditFieldData;
import com.hypercom.fpe.event.EvtErrorResponse;
import com.hypercom.fpe.event.EvtFileData;
import com.hypercom.fpe.event.EvtFileList;
import com.hypercom.fpe.event.EvtFileRequest;
import com.hypercom.fpe.event.EvtFireEvent;
import com.hypercom.fpe.event.EvtFireEventList;
import com.hypercom.fpe.event.EvtFormInformation;
import com.hypercom.fpe.event.EvtFrequentShopperData;
import com.hypercom.fpe.event.EvtGetVar;
import com.hypercom.fpe.event.EvtHyperPassData;
import com.hypercom.fpe.event.EvtKeyDown;
import com.hypercom.fpe.event.EvtMacData;
import com.hypercom.fpe.event.EvtPinBlock;
import com.hypercom.fpe.event.EvtPowerState;
import com.hypercom.fpe.event.EvtPowerUp;
import com.hypercom.fpe.event.EvtRadioButtonSelected;
import com.hypercom.fpe.event.EvtRemoteX924Connect;
import com.hypercom.fpe.event.EvtRemoteX924Disconnect;
import com.hypercom.fpe.event.EvtRemoteX924SendData;
import com.hypercom.fpe.event.EvtRemoteX924State;
import com.hypercom.fpe.event.EvtResetStatisticsStatus;
import com.hypercom.fpe.event.EvtRetrieveStatisticsStatus;
import com.hypercom.fpe.event.EvtSetVar;
import com.hypercom.fpe.event.EvtSetupPassword;
import com.hypercom.fpe.event.EvtSigCapData;
import com.hypercom.fpe.event.EvtSignatureStarted;
import com.hypercom.fpe.event.EvtSmartCardData;
import com.hypercom.fpe.event.EvtTenderType;
import com.hypercom.fpe.event.EvtTerminalStatus;
import com.hypercom.fpe.event.EvtTerminalType;
import com.hypercom.fpe.event.EvtTrackData;
import com.hypercom.fpe.event.EvtVersionInformation;

public interface FPETerminalEventListener {
    void receivedVersionInformationEvent(EvtVersionInformation evt);

    void receivedTrackDataEvent(EvtTrackData evt);

    void receivedTerminalTypeEvent(EvtTerminalType evt);

    void receivedTerminalStatusEvent(EvtTerminalStatus evt);

    void receivedTenderTypeEvent(EvtTenderType evt);

    void receivedSmartCardDataEvent(EvtSmartCardData evt);

    void receivedSignatureStartedNotification(EvtSignatureStarted evt);

    void receivedSigCapDataEvent(EvtSigCapData evt);

    void receivedSetupPasswordEvent(EvtSetupPassword evt);

    void receivedSetVar(EvtSetVar evt);

    void receivedPowerUp(EvtPowerUp evt);

    void receivedRetrieveStatisticsStatusEvent(EvtRetrieveStatisticsStatus evt);

    void receivedResetStatisticsStatusEvent(EvtResetStatisticsStatus evt);

    void receivedRemoteX924StateEvent(EvtRemoteX924State evt);

    void receivedRemoteX924SendData(EvtRemoteX924SendData evt);

    void receivedRemoteX924DisconnectEvent(EvtRemoteX924Disconnect evt);

    void receivedRemoteX924ConnectEvent(EvtRemoteX924Connect evt);

    void receivedRadioButtonSelectedEvent(EvtRadioButtonSelected evt);

    void receivedPowerNotification(EvtPowerState evt);

    void receivedPINBlockEvent(EvtPinBlock evt);

    void receivedMACDataEvent(EvtMacData evt);

    void receivedKeyDownEvent(EvtKeyDown evt);

    void receivedHyperPassDataEvent(EvtHyperPassData evt);

    void receivedGetVar(EvtGetVar evt);

    void receivedFrequentShopperDataEvent(EvtFrequentShopperData evt);

    void receivedFormInformationEvent(EvtFormInformation evt);

    void receivedFireEventList(EvtFireEventList evt);

    void receivedFireEvent(EvtFireEvent evt);

    void receivedFileRequestEvent(EvtFileRequest evt);

    void receivedFileListEvent(EvtFileList evt);

    void receivedFileDataEvent(EvtFileData evt);

    void receivedErrorResponseEvent(EvtErrorResponse evt);

    void receivedEditFieldDataEvent(EvtEditFieldData evt);

    void receivedDirectIOEvent(EvtDirectIO evt);

    void receivedCustomerActivatedStateEvent(EvtCustomerActivatedState evt);

    void receivedConnectionStateEvent(EvtConnectionState evt);

    void receivedCheckBoxStateEvent(EvtCheckBoxState evt);

    void receivedCashbackAmountEvent(EvtCashbackAmount evt);

    void receivedButtonReturnKeyEvent(EvtButtonReturnKey evt);
}
