// Stands in for Unity's engine: a permission request that the engine hands to its activity.
package com.unity3d.player;

public class PermissionRequest {
}
