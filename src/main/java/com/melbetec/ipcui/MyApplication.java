/*
 * Loads the native mpclient library when the class loads, then sets up crash handling, the
 * database helper and JPush when the process starts. Nine ByteBuffers for Y, U, V, audio and talk
 * data are allocated together by SetBuffer and returned one each by numbered getters.
 */
package com.melbetec.ipcui;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import java.nio.ByteBuffer;

/**
 * Process-wide state: the database helper shared by fragments, plus the byte buffers.
 */
public class MyApplication extends Application {
    static {
        // A static initializer runs before any instance exists, so the native library is loaded
        // before onCreate; if it cannot be found, UnsatisfiedLinkError is thrown.
        System.loadLibrary("mpclient");
    }

    /**
     * 2048 * 1024 = 2,097,152 bytes; BUFF_LEN2 is 1,048,576 bytes.
     */
    public static final int BUFF_LEN1 = 2048 * 1024;
    public static final int BUFF_LEN2 = 1024 * 1024;
    public ByteBuffer yDirectBuffer = null;
    public ByteBuffer uDirectBuffer = null;
    public ByteBuffer vDirectBuffer = null;
    public ByteBuffer audioDirectBuffer = null;
    public ByteBuffer talkDirectBuffer = null;

    public ByteBuffer yPlayBuffer = null;
    public ByteBuffer uPlayBuffer = null;
    public ByteBuffer vPlayBuffer = null;
    public ByteBuffer audioPlayBuffer = null;

    public static boolean update = true;

    /**
     * Null until onCreate runs; MainFragment.onCreate reads it from here.
     */
    public DBHelper helpter = null;

    /**
     * Allocates nine heap buffers: two of BUFF_LEN1 and seven of BUFF_LEN2, 11 MiB in all. Each
     * call replaces every earlier buffer. The getters return null until this has run.
     */
    public void SetBuffer() {
        yDirectBuffer = ByteBuffer.allocate(BUFF_LEN1);
        uDirectBuffer = ByteBuffer.allocate(BUFF_LEN2);
        vDirectBuffer = ByteBuffer.allocate(BUFF_LEN2);
        audioDirectBuffer = ByteBuffer.allocate(BUFF_LEN2);
        talkDirectBuffer = ByteBuffer.allocate(BUFF_LEN2);

        yPlayBuffer = ByteBuffer.allocate(BUFF_LEN1);
        uPlayBuffer = ByteBuffer.allocate(BUFF_LEN2);
        vPlayBuffer = ByteBuffer.allocate(BUFF_LEN2);
        audioPlayBuffer = ByteBuffer.allocate(BUFF_LEN2);
    }

    /**
     * Getters 1 to 5 return the Direct buffers (y, u, v, audio, talk) and getters 6 to 9 return
     * the Play buffers (y, u, v, audio).
     */
    public ByteBuffer GetBuffer1() {
        return yDirectBuffer;
    }

    public ByteBuffer GetBuffer2() {
        return uDirectBuffer;
    }

    public ByteBuffer GetBuffer3() {
        return vDirectBuffer;
    }

    public ByteBuffer GetBuffer4() {
        return audioDirectBuffer;
    }

    public ByteBuffer GetBuffer5() {
        return talkDirectBuffer;
    }

    public ByteBuffer GetBuffer6() {
        return yPlayBuffer;
    }

    public ByteBuffer GetBuffer7() {
        return uPlayBuffer;
    }

    public ByteBuffer GetBuffer8() {
        return vPlayBuffer;
    }

    public ByteBuffer GetBuffer9() {
        return audioPlayBuffer;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash handling is set up first, ahead of the database helper and JPush.
        CrashHandler catchHandler = CrashHandler.getInstance();
        catchHandler.init(getApplicationContext());
        // Built here, before any activity or fragment can ask for it.
        helpter = new DBHelper(this);
        JPushInterface.init(this);
    }
}
