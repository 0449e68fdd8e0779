// Part of the device stand-ins (stubs/): what the customer does at a stand-in device, read afresh
// from the properties file named by the system property stubs.input (default
// stub-input.properties in the working directory) each time a device needs an action.
package standin;

import java.awt.Point;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class CustomerInput {

    /** The value of a key, or the default when the file or the key is missing. */
    public static String get(String key, String defaultValue) {
        Properties input = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("stubs.input", "stub-input.properties"))) {
            input.load(in);
        } catch (IOException e) {
            return defaultValue;
        }
        return input.getProperty(key, defaultValue);
    }

    /** Strokes "x,y x,y;x,y ..." as points, each stroke ended by the pen-up point (-1, -1). */
    public static List<Point> strokes(String strokes) {
        List<Point> points = new ArrayList<>();
        for (String stroke : strokes.split(";")) {
            for (String point : stroke.trim().split("\\s+")) {
                String[] xy = point.split(",");
                points.add(new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])));
            }
            points.add(new Point(-1, -1));
        }
        return points;
    }

    /** The bytes of the file a key names. */
    public static byte[] file(String key) throws IOException {
        String path = get(key, null);
        if (path == null) {
            throw new IOException("No file given for " + key);
        }
        return Files.readAllBytes(Paths.get(path));
    }
}
