/*
 * Reads a "CameraEvent" object from incoming JSON messages and applies its optional "Translation"
 * and then "Rotation" parts to the plugin's current camera; messages without that key are ignored.
 */
package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.net.receiver.JSONMessageListener;
import com.renlerex.util.extensions.ExtensionInterface;

import org.json.simple.JSONObject;

/**
 * JSON message listener that moves and rotates the camera.
 */
@ExtensionInterface
final class CameraEventListener
    extends JSONMessageListener
{

    public void JSONMessageReceived(JSONObject root)
    {
        JSONObject change = (JSONObject)root.get("CameraEvent");
        if (change != null) {
            applyCameraChange(change);
        }
    }

    private void applyCameraChange(JSONObject change)
    {
        Camera camera = Java3dPlugin.getInstance().getCamera();
        // Events that arrive before the camera exists are dropped, not queued.
        if (camera == null) {
            /*
             * Camera is not ready yet
             */
            return;
        }
        // get translation and rotation params
        JSONObject translation = (JSONObject)change.get("Translation");
        if (translation != null) {
            Double x = toDouble(translation.get("x"));
            Double y = toDouble(translation.get("y"));
            Double z = toDouble(translation.get("z"));
            // All three coordinates are required, so {"x":1,"y":2} moves nothing; the rotation
            // below is still checked on its own.
            if (x != null && y != null && z != null) {
                camera.move(x, y, z, false);
            }
        }
        JSONObject rotation = (JSONObject)change.get("Rotation");
        if (rotation != null) {
            Double x = toDouble(rotation.get("x"));
            Double y = toDouble(rotation.get("y"));
            Double z = toDouble(rotation.get("z"));
            if (x != null && y != null && z != null) {
                camera.rotate(x, y, z);
            }
        }

    }

    private static Double toDouble(Object value)
    {
        // JSON integers and decimals both pass through Number, so 3 becomes 3.0; a non-numeric
        // value throws ClassCastException.
        return value == null ? null : Double.valueOf(((Number)value).doubleValue());
    }
}
