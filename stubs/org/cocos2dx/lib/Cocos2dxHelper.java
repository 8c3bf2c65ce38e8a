/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper: nativeGetServerId() gives the server the player
 * is on, which the game's native code would know; here a plain value a caller sets.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

    public static int serverId;

    public static int nativeGetServerId() {
        return serverId;
    }
}
