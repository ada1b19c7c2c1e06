package sample;

/**
 * The class that the tests nest in modules: as a launched app it prints its arguments and its class loader.
 */
public class NestedApp {

    public static void main(String[] args) {
        // The loader class name shows a launch test which loader ran it; args a, b print
        // "args=a,b".
        System.out.println("args=" + String.join(",", args) + " loader=" + NestedApp.class.getClassLoader().getClass().getName());
    }
}
