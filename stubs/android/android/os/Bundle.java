// Stand-in for the Android SDK jar (android.jar, outside code) named by the example's androidSDK
// property: the wrapper only loads these classes to tell sub- and superclasses apart.
package android.os;

public final class Bundle {
}
