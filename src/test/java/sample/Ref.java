package sample;

/**
 * A class that the tests place in a container or a library beside NestedApp.
 */
public class Ref {
}
