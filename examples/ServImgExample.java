/*
 * Builds minimal anonymous implementations of the host interfaces whose only behaviour is a
 * readable toString. It passes them to the ServImg factories and prints each result with the class
 * of the loader that defined it. The wrapper, find position, highlight position and TAF node list
 * are made first because later factories take them as arguments. Afterwards it checks three
 * things: that two spellings of one TAF URL give the same object, that a missing file ends in a
 * BlueLineException, and whether any thread with "KeepAlive" in its name is still present after
 * finishImagingServiceKeepAliveThread.
 */
import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IDocumentPart;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.imagingservice.FindDirection;
import com.sytavia.blueline.imagingservice.HighlightNavigationMode;
import com.sytavia.blueline.imagingservice.IFindPosition;
import com.sytavia.blueline.imagingservice.IFindResult;
import com.sytavia.blueline.imagingservice.IHighlightPosition;
import com.sytavia.blueline.imagingservice.TargetFormat;
import com.sytavia.blueline.metaDataComponents.IColor;
import com.sytavia.sedna.client.bluelineimpl.imagingservice.ServImg;
import de.serac.bluelineimpl.interfaces.IInternalRenderServiceWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Does the host's part: calls each ServImg factory with made-up values and prints what came back and the class
 * loader that loaded it. Run with the product jar, the imaging service's API stand-in and commons-logging on the
 * class path: java -cp 'target/imagingservice-nodep-1.0.0.jar:target/lib/*' examples/ServImgExample.java
 */
public class ServImgExample {

    public static void main(String[] args) throws Exception {
        ISession session = new ISession() {
            @Override
            public String toString() {
                return "session";
            }
        };
        IDocumentPart part = new IDocumentPart() {
            @Override
            public String toString() {
                return "document part";
            }
        };
        IColor red = new IColor() {
            @Override
            public String toString() {
                return "red";
            }
        };
        IFindResult result = new IFindResult() {
            @Override
            public String toString() {
                return "find result";
            }
        };
        // The file-based connector factory needs a path that exists; deleteOnExit removes the file
        // when the JVM ends.
        File file = File.createTempFile("document", ".pdf");
        file.deleteOnExit();

        IInternalRenderServiceWrapper wrapper = ServImg.getRenderServiceWrapperInstance("http://localhost:8080/imaging", "key");
        IFindPosition findPosition = ServImg.getFindPositionInstance(3, 14);
        IHighlightPosition highlightPosition = ServImg.getHighlightPositionInstance(2, 7);
        List<Object> nodes = new ArrayList<>();
        nodes.add(ServImg.getTAFNode("http://localhost:8080/taf"));

        print(ServImg.getImagingServiceConnectorInstance(session, part));
        print(ServImg.getImagingServiceConnectorInstance(wrapper, session, file));
        print(ServImg.getRenderPropertiesInstance(300, 2480, 3508, Collections.singletonList(TargetFormat.PNG)));
        print(ServImg.getHighlightRenderPropertiesInstance(true, false));
        print(ServImg.getFindRenderPropertiesInstance(result, red, red));
        print(findPosition);
        print(ServImg.getPenaltyColorInstance(red, 0.5f));
        print(ServImg.getFindDescriptionInstance(FindDirection.FORWARD, findPosition, true, false, "needle"));
        print(ServImg.getHighlightNavigatorInstance("highlights", HighlightNavigationMode.NEXT, highlightPosition));
        print(highlightPosition);
        print(wrapper);
        print(ServImg.getTAFRenderServiceWrapperInstance(nodes, "key"));
        print(ServImg.getImagingServiceSettingsInstance(wrapper, "session-1"));

        // This URL differs from the earlier one in letter case and by a trailing slash; the check
        // uses ==, so it prints true only if the very same instance comes back.
        Object node = ServImg.getTAFNode("HTTP://LOCALHOST:8080/taf/");
        System.out.println("one TAF node for two spellings of its URL: " + (node == nodes.get(0)));
        try {
            // The path does not exist, so this call is expected to throw the BlueLineException
            // printed below.
            ServImg.getImagingServiceConnectorInstance(wrapper, session, new File("no-such-document.pdf"));
        } catch (BlueLineException e) {
            System.out.println("missing file: " + e);
        }
        ServImg.finishImagingServiceKeepAliveThread();
        // The flag is ORed over all threads, so one matching name anywhere is enough to print
        // true.
        boolean keepAlive = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            keepAlive |= t.getName().contains("KeepAlive");
        }
        System.out.println("keep-alive thread running after finishImagingServiceKeepAliveThread: " + keepAlive);
    }

    /**
     * Prints the class name of the defining loader rather than the loader itself; o must be
     * non-null and its class must have a non-null loader, or a NullPointerException follows.
     */
    private static void print(Object o) {
        System.out.println(o + "  (loaded by " + o.getClass().getClassLoader().getClass().getName() + ")");
    }
}
