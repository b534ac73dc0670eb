package com.tencent.tauth;

/**
 * Stand-in for the QQ sign-in SDK's error (the SDK can't be had here); the app takes it only as a
 * parameter.
 */
public class UiError {
}
