/*
 * Lets the user name a test point for the sensor held in the static sensor field, attach a photo
 * from a camera app or the gallery, and then pass that sensor on to SensorInfoActivity. The caller
 * sets sensor before starting this activity. onCreate fills the header from it and sizes a spacer
 * once the layout has a height. Tapping the image opens a bottom dialog whose choices start
 * another activity for a result. onActivityResult then decodes the chosen or captured picture and
 * hands it to setSensorImage. The capture file lives in capturePhotoFile and survives recreation
 * through the saved instance state.
 */
package io.elvador.flirgwapp.ui.addSensor;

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
import android.view.Window;
import android.view.WindowManager;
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

public class TestPointSetupActivity extends BaseActivity {
    /**
     * Request codes that tell onActivityResult whether a result came from the gallery picker or
     * from the camera app.
     */
    static final int REQ_CHOOSE_PHOTO = 1000;
    static final int REQ_CAPTURE_PHOTO = 1001;
    /**
     * Must be assigned before this activity starts, because onCreate, onContinueClicked and
     * setSensorImage all dereference it without a null check.
     */
    public static FLIRVSensor sensor;
    TextView tvSensorName, tvLocation, tvTakePhoto;
    EditText etTestPointName;
    ImageView ivImage, ivCamera;
    RelativeLayout imageLayout, topLayout, layout;
    View transparentView;
    Button btnContinue;

    /**
     * Temp JPEG that the camera app writes into; prepareCapturePath sets it, and onActivityResult
     * reads it and deletes it.
     */
    File capturePhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_point_setup);
        // Restores the capture file saved in onSaveInstanceState, so a camera result that arrives
        // after the activity was recreated still finds its file.
        if (savedInstanceState != null)
            capturePhotoFile = (File) savedInstanceState.getSerializable("capturePhotoFile");
        tvSensorName = (TextView) findViewById(R.id.tvSensorName);
        tvLocation = (TextView) findViewById(R.id.tvLocation);
        etTestPointName = (EditText) findViewById(R.id.etTestPointName);
        ivImage = (ImageView) findViewById(R.id.ivImage);
        imageLayout = (RelativeLayout) findViewById(R.id.imageLayout);
        ivCamera = (ImageView) findViewById(R.id.ivCamera);
        tvTakePhoto = (TextView) findViewById(R.id.tvTakePhoto);
        topLayout = (RelativeLayout) findViewById(R.id.topLayout);
        layout = (RelativeLayout) findViewById(R.id.relativeLayout);
        transparentView = findViewById(R.id.transparentView);
        btnContinue = (Button) findViewById(R.id.btnContinue);
        tvSensorName.setText(sensor.getName());
        tvLocation.setText(sensor.getGroupName() + " / " +sensor.getAssetName());
        updateScrollView();
    }

    private void updateScrollView() {
        // Before the first layout pass the height is 0, so the method re-posts itself to the
        // view's queue and retries until a measured height exists.
        if(layout.getHeight() == 0) {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    updateScrollView();
                }
            });
            return;
        }

        RelativeLayout.LayoutParams continueParams = (RelativeLayout.LayoutParams) btnContinue.getLayoutParams();
        RelativeLayout.LayoutParams tParams = (RelativeLayout.LayoutParams) transparentView.getLayoutParams();
        int screenHeight = PixelUtil.getScreenHeight(this);
        // The spacer gets whatever screen height is left below the fixed parts: 1920 screen - 200
        // top - 1200 layout - 120 button - (40 + 40) margins = 320 px. A negative result is
        // clamped to 0 below.
        int tHeight = (screenHeight - topLayout.getHeight() - layout.getHeight() - btnContinue.getHeight() - (continueParams.topMargin + continueParams.bottomMargin));
        if(tHeight > 0)
            tParams.height = tHeight;
        else
            tParams.height = 0;
        transparentView.setLayoutParams(tParams);
        transparentView.requestLayout();
    }

    private void showBottomDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        View contentView = View.inflate(this, R.layout.dialog_bottom, null);
        dialog.setContentView(contentView);
        // Not cancelable, so the back key and outside touches don't close it; only one of the
        // three choices dismisses it.
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.BottomInAndOutStyle);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialog.findViewById(R.id.layoutCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCaptureActivity();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.layoutFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gallery pick; the chosen image's content URI comes back as data.getData() under
                // REQ_CHOOSE_PHOTO.
                Intent getAlbum = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(getAlbum, REQ_CHOOSE_PHOTO);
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

    //region listeners

    @Override
    public void onBackClicked(View v) {
        finish();
    }

    public void onImageViewClicked(View v) {
        showBottomDialog();
    }

    public void onContinueClicked(View v) {
        // Stores the typed name on the shared sensor, then hands that same object to
        // SensorInfoActivity through its static setter rather than through the Intent.
        sensor.setTestPointName(etTestPointName.getText().toString());
        SensorInfoActivity.setFLIRVSensor(sensor);
        Intent intent = new Intent(this, SensorInfoActivity.class);
        startActivityForResult(intent, 0);
    }

    //endregion
    //region photo choosing

    void showCaptureActivity() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, the tap does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File capturePhotoFile;
            try {
                // prepareCapturePath also stores the file in the field that onActivityResult
                // reads; this local variable only feeds the URI below.
                capturePhotoFile = prepareCapturePath();
                if(capturePhotoFile == null)
                    return;
            } catch (IOException ex) {
                return;
            }

            // The authority must match a FileProvider declared in the manifest. The content URI
            // lets the camera app write into this app's external files directory.
            Uri capturePhotoUri = FileProvider.getUriForFile(this,
                    "io.elvador.flirgwapp.provider",
                    capturePhotoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, capturePhotoUri);
            startActivityForResult(intent, REQ_CAPTURE_PHOTO);
        }
    }

    private File prepareCapturePath() throws IOException {
        File tmpPhotoDir = getExternalFilesDir("TempPhoto");
        if(!tmpPhotoDir.exists())
            tmpPhotoDir.mkdirs();

        // createTempFile picks a new unique name on each call, so repeated captures don't reuse a
        // file.
        capturePhotoFile =  File.createTempFile("temp", ".jpg", tmpPhotoDir);
        return capturePhotoFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery result: decode from the content URI, and on success show the picture and hide
        // the camera placeholder icon and text.
        if (requestCode == REQ_CHOOSE_PHOTO && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            Bitmap bitmap = ImageUtil.getBitmap(this, uri);
            if(bitmap != null) {
                setSensorImage(bitmap);
                imageLayout.setBackgroundResource(android.R.color.transparent);
                ivCamera.setVisibility(View.INVISIBLE);
                tvTakePhoto.setVisibility(View.INVISIBLE);
            }
        }
        else if(requestCode == REQ_CAPTURE_PHOTO && resultCode == RESULT_OK) {
            // Camera result: the image was written to capturePhotoFile, which is decoded and then
            // deleted at once, since the bitmap now holds the picture.
            Bitmap bitmap = ImageUtil.toBitmap(capturePhotoFile.getPath());
            capturePhotoFile.delete();
            if(bitmap != null) {
                setSensorImage(bitmap);
                imageLayout.setBackgroundResource(android.R.color.transparent);
                ivCamera.setVisibility(View.INVISIBLE);
                tvTakePhoto.setVisibility(View.INVISIBLE);
            }
        }
        else if(requestCode == REQ_CAPTURE_PHOTO && capturePhotoFile != null)
            capturePhotoFile.delete();
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, so the path goes into the Bundle directly; null is stored when no
        // capture was started.
        outState.putSerializable("capturePhotoFile", capturePhotoFile);
    }

    void setSensorImage(Bitmap bitmap) {
        // The waiting dialog stays up until sensor.setImage reports completion through its
        // callback, whatever error code it passes.
        final ProgressDialog waitingDlg = CommonUiUtil.showWaitingView(this);
        // Scaled to the view's current width, so ivImage must already be laid out for this to use
        // a real width.
        bitmap = ImageUtil.scaleToWidth(bitmap, ivImage.getWidth());
        ivImage.setImageBitmap(bitmap);
        sensor.setImage(bitmap, new GeneralOnDone() {
            @Override
            public void onDone(Object returningObject, int errorCode, Object param) {
                waitingDlg.dismiss();
            }
        });
    }

    //endregion
}
