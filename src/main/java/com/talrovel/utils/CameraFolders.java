/*
 * Collects directories in which camera pictures are expected. A directory path returned by
 * CamReceiver, when there is one, is used alone and is not checked for existence. Otherwise the
 * search depends on the API level: below KitKat, a map of storage roots from ExternalMemoryUtils
 * is used; from KitKat on, the public DCIM directory and a DCIM folder under an
 * environment-variable path are used. Each candidate in these searches is kept only if it exists,
 * is a directory and is readable, in the order primary then secondary, so the list may be empty
 * but is never null.
 */
package com.talrovel.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;

import com.talrovel.receivers.CamReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class CameraFolders {

    public static ArrayList<File> getCameraFolders() {
        ArrayList<File> folders = new ArrayList<File>();
        // A non-null result short-circuits the storage search entirely.
        String imageFolderPath = CamReceiver.getLastImageDirPath();
        if (imageFolderPath != null) {
            folders.add(new File(imageFolderPath));
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Logs.d(" Start parse folders for android lower than KITKAT");
                folders = parseFilesInPotentialFolders();
            } else {
                Logs.d(" Start parse folders for android KITKAT");
                folders = parseFilesInFoldersKitkat();
            }
        }
        return folders;
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static ArrayList<File> parseFilesInFoldersKitkat() {
        ArrayList<File> folders = new ArrayList<File>();
        File dcimApiKitkat = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        Logs.d("primary external storage; Exists " + dcimApiKitkat.exists() + "; Is directory: " +
                dcimApiKitkat.isDirectory() + "; Can read: " + dcimApiKitkat.canRead());
        if (dcimApiKitkat.exists() && dcimApiKitkat.isDirectory() && dcimApiKitkat.canRead()) {
            folders.add(dcimApiKitkat);
        }

        // The secondary root comes from SECONDARY_STORAGE, or from EXTERNAL_SDCARD_STORAGE when
        // that is null or empty.
        String secondaryStorageEnv = System.getenv("SECONDARY_STORAGE");
        String secondaryStoragePath;
        if (secondaryStorageEnv == null || secondaryStorageEnv.length() == 0) {
            // If EXTERNAL_SDCARD_STORAGE is also unset, the concatenation yields a path beginning
            // with the text "null", which is added only if such a directory passes the checks
            // below.
            secondaryStoragePath = System.getenv("EXTERNAL_SDCARD_STORAGE") + File.separator + Environment.DIRECTORY_DCIM;
        } else {
            secondaryStoragePath = secondaryStorageEnv + File.separator + Environment.DIRECTORY_DCIM;
        }

        final File secondaryStorage = new File(secondaryStoragePath);
        Logs.d("secondary external storage; Exists " + secondaryStorage.exists() + "; Is directory: " +
                secondaryStorage.isDirectory() + "; Can read: " + secondaryStorage.canRead());
        if (secondaryStorage.exists() && secondaryStorage.isDirectory() && secondaryStorage.canRead()) {
            folders.add(secondaryStorage);
        }
        return folders;
    }


    private static ArrayList<File> parseFilesInPotentialFolders() {
        Map<String, File> locations = ExternalMemoryUtils.getAllStorageLocations();
        // A missing "sdCard" key gives a null parent, and File then treats the path as a plain
        // relative DCIM.
        File dcim = new File(locations.get("sdCard"), Environment.DIRECTORY_DCIM);
        File externalDcim = new File(locations.get("externalSdCard"), Environment.DIRECTORY_DCIM);
        ArrayList<File> folders = new ArrayList<File>();

        Logs.d("dcim; Exists " + dcim.exists() + "; Is directory: " + dcim.isDirectory() + "; Can read: "
                + dcim.canRead());
        if (dcim.exists() && dcim.isDirectory() && dcim.canRead()) {
            folders.add(dcim);
        }

        Logs.d("externalDcim; Exists " + externalDcim.exists() + "; Is directory: " + externalDcim.isDirectory()
                + "; Can read: " + externalDcim.canRead());
        if (externalDcim.exists() && externalDcim.isDirectory() && externalDcim.canRead()) {
            folders.add(externalDcim);
        }
        return folders;
    }
}
