/*
 * Holds the custom permission name as a string constant inside a nested permission class.
 */
package com.pritafen.easyipbattery;

/**
 * 包含了所有在AndroidManifest文件中声明过的权限
 *
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pritafen.easyipbattery.permission.C2D_MESSAGE";
        
    }
}
