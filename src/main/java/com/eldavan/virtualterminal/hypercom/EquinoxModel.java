/*
 * Process-wide singleton holding mutable public fields that several modules read and write: tags,
 * the configured encryption type and contactless and transaction-start flags.
 */
package com.eldavan.virtualterminal.hypercom;

/**
 * Class used to share information between multiple modules working together
 */
public class EquinoxModel {

    private static EquinoxModel instance = null;

    protected EquinoxModel() {
    }

    /**
     * Creates the instance on the first call; the protected constructor steers callers here.
     */
    public static EquinoxModel getInstance() {
        if (instance == null) {
            instance = new EquinoxModel();
        }
        return instance;
    }
    public String tags = "";
    public String encryptionTypeConfigured;
    public boolean iscontactless = false;
    public boolean workinginstarttransaction = false;

}
