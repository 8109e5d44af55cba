/*
 * Edits the test point name and photo of the sensor held in the static sensor field. A bottom
 * sheet offers the camera or the gallery, and either result is scaled to the image view's width
 * and kept in imgBitmap until Save. Camera shots go through a temporary file shared with
 * FileProvider; its path is kept across recreation in the saved instance state and deleted once
 * the result arrives. Save stores the name, starts the image upload behind a waiting dialog, hands
 * the sensor to SensorInfoActivity and closes the screen.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.common.CommonUiUtil;
import io.elvador.flirgwapp.ui.common.PixelUtil;
import io.elvador.flirgwapp.util.ImageUtil;

import java.io.File;
import java.io.IOException;

public class TestPointEditActivity extends BaseActivity {
    TextView tvTitle;
    TextView tvLocation;
    EditText etTestPointName;
    ImageView ivImage;
    RelativeLayout imageLayout;
    RelativeLayout topLayout;
    RelativeLayout layout;
    View transparentView;
    Button btnSave;

    /**
     * onCreate reads it without a null check, so callers must assign it before starting the
     * activity.
     */
    public static FLIRVSensor sensor;
    /**
     * Already-scaled photo chosen on this visit; null means Save leaves the stored image alone.
     */
    Bitmap imgBitmap;
    /**
     * Request codes told apart in onActivityResult; any other code goes to BaseActivity.
     */
    static final int REQ_CHOOSE_PHOTO = 1000;
    static final int REQ_CAPTURE_PHOTO = 1001;
    /**
     * Target file for the camera app; also written out in onSaveInstanceState.
     */
    File capturePhotoFile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_point_edit);
        // Restores the pending capture file if the activity was recreated while the camera was
        // open.
        if (savedInstanceState != null)
            capturePhotoFile = (File) savedInstanceState.getSerializable("capturePhotoFile");
        tvTitle = findViewById(R.id.tvTitle);
        tvLocation = findViewById(R.id.tvLocation);
        etTestPointName = findViewById(R.id.etTestPointName);
        ivImage = findViewById(R.id.ivImage);
        imageLayout = findViewById(R.id.imageLayout);
        topLayout = findViewById(R.id.topLayout);
        layout = findViewById(R.id.layout);
        transparentView = findViewById(R.id.transparentView);
        btnSave = findViewById(R.id.btnSave);
        tvTitle.setText(sensor.getName());
        // Location reads as group, a slash, then asset.
        tvLocation.setText(sensor.getGroupName()+" / "+sensor.getAssetName());
        etTestPointName.setText(sensor.getTestPointName());

        initImageView();
        updateScrollView();

    }

    /**
     * Scaling needs the view's width, so this reposts itself until the image view has been laid
     * out. With no image, the frame shows the border drawable instead of a picture.
     */
    private void initImageView(){
        if(ivImage.getHeight() == 0){
            ivImage.post(new Runnable() {
                @Override
                public void run() {
                    initImageView();
                }
            });
            return;
        }
        if(sensor.getImage() != null){
            imageLayout.setBackgroundResource(android.R.color.transparent);
            Bitmap bitmap = ImageUtil.scaleToWidth(sensor.getImage(),ivImage.getWidth());
            ivImage.setImageBitmap(bitmap);
        }else{
            ivImage.setImageDrawable(null);
            imageLayout.setBackgroundResource(R.drawable.border);
        }

    }

    private void updateScrollView() {
        if (layout.getHeight() == 0) {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    updateScrollView();
                }
            });
            return;
        }

        RelativeLayout.LayoutParams lpButton = (RelativeLayout.LayoutParams) btnSave.getLayoutParams();
        RelativeLayout.LayoutParams lpView = (RelativeLayout.LayoutParams) transparentView.getLayoutParams();

        // Example: screen 1920, top 150, form 1100, button 120 with margins 40 and 40 leave 470
        // for the spacer; a negative result becomes 0.
        int totalHeight = PixelUtil.getScreenHeight(this) - topLayout.getHeight() - layout.getHeight()
                - btnSave.getHeight() - (lpButton.topMargin + lpButton.bottomMargin);

        if (totalHeight > 0) {
            lpView.height = totalHeight;
        } else {
            lpView.height = 0;
        }
        transparentView.setLayoutParams(lpView);
        transparentView.requestLayout();
    }

    /**
     * Not cancelable, so back and outside taps are ignored; only the camera, gallery or cancel
     * rows close it.
     */
    private void showBottomDialog(){
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        View view = View.inflate(this, R.layout.dialog_bottom, null);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.BottomInAndOutStyle);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        dialog.findViewById(R.id.layoutCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCaptureActivity();
                dialog.dismiss();
            }
        });

       // The gallery returns a content Uri, handled in onActivityResult under REQ_CHOOSE_PHOTO.
       dialog.findViewById(R.id.layoutFolder).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
               startActivityForResult(intent, REQ_CHOOSE_PHOTO);
               dialog.dismiss();
           }
       });

        dialog.findViewById(R.id.layoutCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    @Override
    public void onBackClicked(View view) {
        finish();
    }

    public void onImageViewClicked(View view) {
        showBottomDialog();
    }

    /**
     * The name is stored at once. The waiting dialog closes in the upload callback, or right away
     * when no new photo was picked. SensorInfoActivity gets the same sensor object, and finish
     * runs without waiting for the callback.
     */
    public void onSaveClicked(View view) {
        sensor.setTestPointName(etTestPointName.getText().toString());
        final ProgressDialog waitingDlg = CommonUiUtil.showWaitingView(this);
        if (imgBitmap != null) {
            sensor.setImage(imgBitmap, new GeneralOnDone() {
                @Override
                public void onDone(Object result, int code, Object data) {
                    waitingDlg.dismiss();
                }
            });
        } else {
            waitingDlg.dismiss();
        }
        SensorInfoActivity.setFLIRVSensor(sensor);
        finish();
    }

    void showCaptureActivity() {
        Intent callCameraApplicationIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Runs only when some app can handle the capture intent; otherwise nothing happens.
        if (callCameraApplicationIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // If the temp file cannot be created, the capture is dropped without a message.
                photoFile = prepareCapturePath();
                if (photoFile == null)
                    return;
            } catch (IOException ex) {
                return;
            }

            // The authority must match the app's FileProvider so the camera app is granted a Uri
            // it can write to.
            Uri photoURI = FileProvider.getUriForFile(this, "io.elvador.flirgwapp.provider", photoFile);
            callCameraApplicationIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(callCameraApplicationIntent, REQ_CAPTURE_PHOTO);
        }
    }

    /**
     * Makes a uniquely named temp JPEG in the app's external TempPhoto folder and records it in
     * capturePhotoFile before returning it.
     */
    private File prepareCapturePath() throws IOException {
        File storageDir = getExternalFilesDir("TempPhoto");
        if (!storageDir.exists())
            storageDir.mkdirs();
        capturePhotoFile = File.createTempFile("temp", ".jpg", storageDir);
        return capturePhotoFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A gallery result counts only with RESULT_OK and a data Intent; a bitmap that fails to
        // decode is ignored.
        if (requestCode == REQ_CHOOSE_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImageUri = data.getData();
            Bitmap bitmap = ImageUtil.getBitmap(this, selectedImageUri);
            if (bitmap != null) {
                setSensorImage(bitmap);
                imageLayout.setBackgroundResource(android.R.color.transparent);
            }
        } else if (requestCode == REQ_CAPTURE_PHOTO && resultCode == Activity.RESULT_OK) {
            // The file is decoded before it is deleted, so the picture is already in memory when
            // the temp file goes.
            Bitmap bitmap = ImageUtil.toBitmap(capturePhotoFile.getPath());
            capturePhotoFile.delete();
            if (bitmap != null) {
                setSensorImage(bitmap);
                imageLayout.setBackgroundResource(android.R.color.transparent);
            }
        } else if (requestCode == REQ_CAPTURE_PHOTO && capturePhotoFile != null) {
            capturePhotoFile.delete();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("capturePhotoFile", capturePhotoFile);
    }

    /**
     * Scaled to the view's current width; the scaled copy is both shown and kept for upload on
     * Save.
     */
    void setSensorImage(Bitmap bitmap) {
        Bitmap bitmapNew = ImageUtil.scaleToWidth(bitmap, ivImage.getWidth());
        ivImage.setImageBitmap(bitmapNew);
        imgBitmap = bitmapNew;
    }
}
