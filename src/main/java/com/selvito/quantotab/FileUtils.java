/*
 * Writes a byte array into the app cache under the given name and asks the system to open it with
 * a viewer matched by the file extension. Any failure is reported as a long toast rather than
 * thrown.
 */
package com.selvito.quantotab;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FileUtils {

    public static void salvaEApriFile(Context context, byte[] fileBytes, String nomeFile) {
        try {
            // The name is resolved relative to the cache directory. FileOutputStream overwrites an
            // existing file with the same name.
            File file = new File(context.getCacheDir(), nomeFile);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(fileBytes);
            }

            // The authority is the package name plus ".provider"; getUriForFile throws if no
            // provider with that authority covers the cache directory, and the catch below handles
            // that.
            Uri uri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".provider",
                    file
            );

            // With no dot, lastIndexOf gives -1, so the whole name becomes the extension;
            // "report.PDF" yields "pdf".
            String fileExtension = nomeFile.substring(nomeFile.lastIndexOf('.') + 1).toLowerCase();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            if (mimeType == null) mimeType = "*/*";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            // NEW_TASK lets a non-Activity context start the viewer, and the read grant lets that
            // viewer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Errore apertura file: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
