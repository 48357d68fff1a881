package host;
public final class ExampleServer { public static void main(String[] args) {} }
