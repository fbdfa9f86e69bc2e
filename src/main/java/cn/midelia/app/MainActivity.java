/*
 * Entry activity; all behaviour comes from NativeAppActivity.
 */
package cn.midelia.app;

public class MainActivity extends NativeAppActivity {
}
