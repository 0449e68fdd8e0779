/*
 * Holds the bridge's port settings, EMV provider choice and device list, and converts them to and
 * from XML with JAXB. Lombok's @Data supplies accessors, equality and toString, and JAXB fills a
 * default-constructed instance, so fields absent from the file keep the initial values below. Both
 * directions build the same context, which lists each concrete device configuration class so
 * polymorphic device entries can be mapped.
 */
package com.eldavan.virtualterminal.bridge;

import com.eldavan.virtualterminal.apg.ApgCashDrawerConfiguration;
import com.eldavan.virtualterminal.digitalcheck.DigitalCheckConfiguration;
import com.eldavan.virtualterminal.epson.EpsonConfiguration;
import com.eldavan.virtualterminal.hypercom.EquinoxConfiguration;
import com.eldavan.virtualterminal.ingenico.IngenicoConfiguration;
import com.eldavan.virtualterminal.magtek.MagtekConfiguration;
import com.eldavan.virtualterminal.rdm.RdmConfiguration;
import com.eldavan.virtualterminal.uic.UicConfiguration;
import com.eldavan.virtualterminal.verifone.VerifoneConfiguration;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import lombok.Data;

/**
 * Configuration of the virtual terminal bridge.
 * It contains ports specification and list of local terminals.
 */
@XmlRootElement
@Data
public class BridgeConfiguration {
    private Integer merapiAmfPort = 8055;
    private Integer merapiJsonPort = 50856;
    private Integer policyServerPort = 843;
    private Integer legacyScanCheckImagePort = 8000;
    private String emvConfigurationProvider = "";
    private boolean defaultToCommonDebitBolean = false;
    private Collection<PosDeviceConfiguration> devices = new ArrayList<>();

    public BridgeConfiguration() {
    }

    /**
     * The wrapper element groups the entries, and XmlElementRef takes each entry's element name
     * from its concrete subclass's root element, which works only for classes registered in
     * getContext.
     */
    @XmlElementWrapper
    @XmlElementRef
    public Collection<PosDeviceConfiguration> getDevices() {
        return devices;
    }

    /**
     * A new context is built on every call; a new device configuration class must be listed here,
     * or its entries cannot be read or written.
     */
    private static JAXBContext getContext() throws JAXBException {
        return JAXBContext.newInstance(BridgeConfiguration.class,
                RdmConfiguration.class,
                EpsonConfiguration.class,
                EquinoxConfiguration.class,
                IngenicoConfiguration.class,
                UicConfiguration.class,
                VerifoneConfiguration.class,
                MagtekConfiguration.class,
                ApgCashDrawerConfiguration.class,
                DigitalCheckConfiguration.class);
    }

    public static BridgeConfiguration deserialize(InputStreamReader reader) throws JAXBException {
        Unmarshaller um = getContext().createUnmarshaller();
        BridgeConfiguration cfg;
        try {
            // The configuration file needs neither DTDs nor external entities
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            // The stream reader, not the raw reader, is unmarshalled so the disabled DTD and
            // entity settings take effect; the cast assumes the root element maps to
            // BridgeConfiguration.
            cfg = (BridgeConfiguration) um.unmarshal(xif.createXMLStreamReader(reader));
        } catch (XMLStreamException e) {
            // Stream setup errors are rewrapped so callers handle a single exception type.
            throw new JAXBException(e);
        }
        return cfg;
    }

    public static void serialize(BridgeConfiguration cfg, OutputStreamWriter writer) throws JAXBException {
        Marshaller m = getContext().createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        m.marshal(cfg, writer);
    }
}
