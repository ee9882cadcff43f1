package com.garvenor.android.vlcrstreamer;

// main's handle on BackgroundService: a new scan for helpers on the network.
interface IService {
    void triggerScan();
}
