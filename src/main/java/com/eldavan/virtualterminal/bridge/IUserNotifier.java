/*
 * Passes text messages to the user at three severity levels.
 */
package com.eldavan.virtualterminal.bridge;

public interface IUserNotifier {

    void notifyInformationMessage(String message);

    void notifyWarningMessage(String message);

    void notifyErrorMessage(String message);
}
