package com.garvirex.snapsave;
class BridgeTestAccess {
    static String photo() throws Exception {
        java.lang.reflect.Method m = BridgeTest.class.getDeclaredMethod("photoMessage", int.class);
        m.setAccessible(true);
        return (String) m.invoke(null, android.graphics.Color.GREEN);
    }
}
