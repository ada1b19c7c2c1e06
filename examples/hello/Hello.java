package example.hello;

/**
 * The nested app of the launcher example: prints its arguments and the class loader that loaded it.
 */
public class Hello {

    public static void main(String[] args) {
        System.out.println("Hello, arguments: " + String.join(" ", args));
        // The resource URL shows which jar the class was read from, for example a nested one.
        System.out.println("loaded by " + Hello.class.getClassLoader().getClass().getName()
                + " from " + Hello.class.getResource("Hello.class"));
    }
}
