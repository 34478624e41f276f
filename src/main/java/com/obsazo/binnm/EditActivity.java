/*
 * Opens the gallery file at the "pos" extra full screen, turns it a quarter turn clockwise on each
 * Rotate tap, and on Save writes the current bitmap as a new JPEG in the app's Pictures folder.
 * The bitmap field is the only state; rotate replaces it and save reads it. After a successful
 * write the file is appended to FileManager and RESULT_OK is returned to the caller.
 */
package com.obsazo.binnm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.obsazo.binnm.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns the photo at "pos" by 90 degrees at each Rotate and saves the result as a new photo.
 */
public class EditActivity extends AppCompatActivity
{

    private ImageView imgPhoto;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_edit);

        // A missing extra reads as position 0, and getPath returns null for any position outside
        // the list.
        String path = FileManager.getInstance().getPath(getIntent().getIntExtra("pos", 0));
        // BitmapFactory.decodeFile also returns null for a file it can't decode, such as an .mp4,
        // so that case closes the screen too.
        bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null)
        {
            finish();
            return;
        }

        imgPhoto = findViewById(R.id.imgPhoto);
        imgPhoto.setImageBitmap(bitmap);

        findViewById(R.id.btnRotate).setOnClickListener(v -> rotate());
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
    }

    private void rotate()
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // Each turn builds on the previous result, so the turns add up: a 400x300 photo becomes
        // 300x400, and four taps bring it back to its start.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        imgPhoto.setImageBitmap(bitmap);
    }

    /**
     * Writes the photo as a new file named as captures are, and adds it as the newest.
     */
    private void save()
    {
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));
        folder.mkdirs();
        // This is the same yyyyMMdd_HHmmss.jpg name the folder scan uses to order files written in
        // the same second.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(folder, timeStamp + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // Quality 90 is applied to the rotated bitmap, not to the original file's bytes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e)
        {
            e.printStackTrace();
            Toast.makeText(this, "Could not save the photo", Toast.LENGTH_LONG).show();
            return;
        }
        // The list is changed only after the write succeeded. Appending puts the file last, where
        // getNewPhotoUri looks for it.
        FileManager.getInstance().addPhoto(file);
        setResult(RESULT_OK);
        finish();
    }
}
