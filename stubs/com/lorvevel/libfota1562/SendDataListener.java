// Stands in for the Lorvevel 1562 SDK's output hook (com.lorvevel.libfota1562, served by no registry): where
// LorvevelFotaMgrEx1562 puts the frames for the app to send over its own link.
package com.lorvevel.libfota1562;

public interface SendDataListener {
    void sendData(byte[] data);
}
