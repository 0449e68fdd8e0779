// Part of the device stand-ins (stubs/): the JavaPOS device services a terminal vendor installs
// with its registry (stubs/jpos.xml). Each registry entry names this factory; it gives the control
// a service of the entry's category that plays the terminal from the customer's actions
// (CustomerInput): MSR swipes, PIN entry, signatures, keys, and line display text (logged; a
// position outside its 20 by 4 characters is refused).
package standin;

import java.awt.Point;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.hypercom.fpe.consts.ButtonReturnCode;
import jpos.JposConst;
import jpos.JposException;
import jpos.PINPadConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.services.EventCallbacks;
import org.apache.log4j.Logger;
import rba_sdk.RBA_API;

public class JposServiceFactory implements JposServiceInstanceFactory {
    private static final Logger log = Logger.getLogger(JposServiceFactory.class);

    @Override
    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
        String category = (String) entry.getPropertyValue(JposEntry.DEVICE_CATEGORY_PROP_NAME);
        try {
            Class<?> service = Class.forName("jpos.services." + category + "Service114");
            return (JposServiceInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { service, JposServiceInstance.class }, new Service(logicalName, category));
        } catch (ClassNotFoundException e) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "No service for category " + category, e);
        }
    }

    /** One device of the terminal: its properties by name, and what the customer does at it. */
    private static class Service implements InvocationHandler {
        private final String logicalName;
        private final String category;
        private final Map<String, Object> properties = new ConcurrentHashMap<>();
        private EventCallbacks callbacks;
        private boolean armed;

        Service(String logicalName, String category) {
            this.logicalName = logicalName;
            this.category = category;
            properties.put("State", JposConst.JPOS_S_CLOSED);
            properties.put("DeviceServiceVersion", 1014000);
            properties.put("Columns", 20);
            properties.put("Rows", 4);
        }

        @Override
        public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            switch (name) {
            case "open":
                callbacks = (EventCallbacks) args[1];
                properties.put("State", JposConst.JPOS_S_IDLE);
                return null;
            // Close leaves DeviceEnabled as it was, whereas closing a JavaPOS device also disables
            // it.
            case "close":
                properties.put("State", JposConst.JPOS_S_CLOSED);
                properties.put("Claimed", false);
                return null;
            // Any claim succeeds at once, even while another control holds the device, whereas a
            // JavaPOS service fails a claim it cannot get within the timeout.
            case "claim":
                properties.put("Claimed", true);
                return null;
            case "release":
                properties.put("Claimed", false);
                properties.put("DeviceEnabled", false);
                armed = false;
                return null;
            case "enablePINEntry":
                answerLater(this::pinEntry);
                return null;
            case "beginCapture":
                answerLater(this::signature);
                return null;
            case "displayTextAt":
                if ((int) args[0] < 0 || (int) args[0] >= (int) properties.get("Rows")
                        || (int) args[1] < 0 || (int) args[1] >= (int) properties.get("Columns")) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Row or column outside the display");
                }
                // fall through
            case "displayText":
                log.info(logicalName + " shows: " + args[args.length - 2]);
                return null;
            case "toString":
                return logicalName;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                break;
            }
            if (name.startsWith("get") && args == null) {
                Object value = properties.get(name.substring(3));
                return value != null ? value : emptyValue(method.getReturnType());
            }
            // Any one-argument setter is stored without the checks a JavaPOS service makes, such
            // as refusing DeviceEnabled on an exclusive device that is not claimed.
            if (name.startsWith("set") && args != null && args.length == 1) {
                properties.put(name.substring(3), args[0]);
                readWhenEnabled();
            }
            return null;
        }

        /** The MSR and keyboard read the customer once both the device and its data events are enabled. */
        private void readWhenEnabled() {
            boolean enabled = Boolean.TRUE.equals(properties.get("DeviceEnabled"))
                    && Boolean.TRUE.equals(properties.get("DataEventEnabled"));
            if (enabled && !armed && category.equals("MSR")) {
                answerLater(this::swipe);
            } else if (enabled && !armed && category.equals("POSKeyboard")) {
                answerLater(this::keyPress);
            }
            armed = enabled;
        }

        private static Object emptyValue(Class<?> type) {
            if (type == boolean.class) {
                return false;
            }
            if (type == int.class) {
                return 0;
            }
            if (type == long.class) {
                return 0L;
            }
            return type == String.class ? "" : null;
        }

        /**
         * The customer acts on a thread of their own, at a device still enabled; a status of null
         * means they did nothing.
         */
        private void answerLater(Supplier<Integer> customer) {
            new Thread(() -> {
                try {
                    // The customer's action is read after a fixed 300 ms rather than when it
                    // happens; if they did nothing, no event fires, and the customer is read again
                    // only when the device is next enabled.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                Integer status;
                synchronized (this) {
                    status = Boolean.TRUE.equals(properties.get("DeviceEnabled")) ? customer.get() : null;
                    if (status == null) {
                        armed = false; // the next arming reads the customer again
                        return;
                    }
                    properties.put("DataEventEnabled", false);
                    armed = false;
                }
                callbacks.fireDataEvent(new DataEvent(callbacks.getEventSource(), status));
            }, logicalName).start();
        }

        private Integer swipe() {
            if (!CustomerInput.get("card.entry", "swipe").equals("swipe")) {
                return null;
            }
            for (int track = 1; track <= 3; track++) {
                properties.put("Track" + track + "Data",
                        CustomerInput.get("card.track" + track, "").getBytes(StandardCharsets.US_ASCII));
            }
            properties.put("Track4Data", new byte[0]);
            return 0;
        }

        private Integer keyPress() {
            String key = CustomerInput.get("key", "enter");
            ButtonReturnCode button = key.equals("enter") ? ButtonReturnCode.DONE
                    : key.equals("cancel") ? ButtonReturnCode.CANCEL : null;
            properties.put("POSKeyData", (int) (button != null ? button.getValue() : key).charAt(0));
            return 0;
        }

        /** Status 1 with the PIN block and KSN, or 2 when the customer cancels. */
        private Integer pinEntry() {
            String pin = CustomerInput.get("pin", "");
            if (pin.equals("cancel")) {
                return PINPadConst.PPAD_CANCEL;
            }
            Object account = properties.get("AccountNumber");
            properties.put("EncryptedPIN", RBA_API.pinBlock(pin, account != null ? account.toString() : ""));
            properties.put("AdditionalSecurityInformation", CustomerInput.get("pin.ksn", ""));
            return PINPadConst.PPAD_SUCCESS;
        }

        /** The strokes as points, each stroke ended by the pen-up point (-1, -1); none when cancelled. */
        private Integer signature() {
            String strokes = CustomerInput.get("signature", "cancel");
            List<Point> points = strokes.equals("cancel") ? new ArrayList<>() : CustomerInput.strokes(strokes);
            properties.put("PointArray", points.toArray(new Point[0]));
            return 0;
        }
    }
}
