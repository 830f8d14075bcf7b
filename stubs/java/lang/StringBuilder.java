package java.lang;

/**
 * Compile-time declaration only, not shipped: javac (source/target 8) builds
 * every string concatenation of src/main with StringBuilder, which CLDC 1.1
 * lacks. This puts the members javac emits on the boot classpath beside the
 * CLDC and MIDP API jars; at run time the host VM's own class serves them.
 */
public final class StringBuilder {
	public StringBuilder() {
	}

	public native StringBuilder append(Object o);

	public native StringBuilder append(String s);

	public native StringBuilder append(char c);

	public native StringBuilder append(int i);

	public native StringBuilder append(long l);

	public native StringBuilder append(boolean b);

	public native StringBuilder append(float f);

	public native StringBuilder append(double d);

	public native String toString();
}
