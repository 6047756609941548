/*
 * Lets the user change or remove a profile photo and sends the result to the account manager. A
 * click on the photo or the text under it checks the storage permission, asks for it if missing,
 * and otherwise shows a dialog offering camera, gallery or delete. The host fragment must forward
 * its onRequestPermissionsResult and onActivityResult calls here. A camera result uses the
 * returned bitmap; a gallery result is loaded from its file path, reduced to at most 500 px and
 * rotated according to EXIF, then PNG-encoded as Base64 and pushed. Delete shows the default image
 * and pushes a request with null. photoInit must run before clicks or setProfilePhotoImage, which
 * use the views it stores.
 */
package za.co.veltavo.insure.drivingapp.widgets;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.model.types.ProfilePhotoRequest;
import com.talvario.drivewell.service.CLog;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import za.co.veltavo.insure.drivingapp.BaseFragment;
import za.co.veltavo.insure.drivingapp.R;

public class ProfilePhotoHandler {

    public final String TAG = "ProfilePhotoHandler";
    /**
     * Upper bound in pixels on both sides of a gallery image after downsampling.
     */
    private final int PROFILE_PICTURE_SIZE = 500;
    /**
     * Request codes that onActivityResult uses to tell camera results from gallery results.
     */
    private final int SELECT_PICTURE_RESULT_CODE = 22;
    private final int CAMERA_REQUEST = 204;
    BaseFragment mFragment;
    RoundedImageView mProfilePhoto;
    TextView mUnderPhotoText;
    String PROFILE_PHOTO_PATH;
    /**
     * Shown when setProfilePhotoImage gets null; setDefaultPhoto can replace it.
     */
    int mDefaultPhotoResId = R.drawable.female_friend;

    public ProfilePhotoHandler(BaseFragment fragment) {
        mFragment = fragment;
        PROFILE_PHOTO_PATH = Environment.getExternalStorageDirectory() + File.separator + "profile" + File.separator;
    }

    public void photoInit(RoundedImageView profilePhoto, TextView underProfilePhotoText) {
        mProfilePhoto = profilePhoto;
        mProfilePhoto.setOnClickListener(getClickListener());
        mUnderPhotoText = underProfilePhotoText;
        mUnderPhotoText.setOnClickListener(getClickListener());
    }

    public View.OnClickListener getClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 202 ties this request to the check in onRequestPermissionsResult,
                // which shows the dialog once permission is granted.
                if (ContextCompat.checkSelfPermission(mFragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    showImageIntentDialog();
                } else {
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(mFragment.getActivity(), permissions, 202);
                }
            }
        };
    }

    public void showImageIntentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
        builder.setItems(R.array.edit_image_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into R.array.edit_image_options, so the array order must be
                // camera, gallery, delete; any other index does nothing.
                switch (which) {
                    case 0: //camera
                        openCameraIntent();
                        break;
                    case 1: //gallery
                        openGalleryIntent();
                        break;
                    case 2: //delete
                        deletePicture();
                        break;
                }
            }
        });
        Dialog photoDialog = builder.create();
        // requestWindowFeature must be called before show.
        photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        photoDialog.show();
    }

    public void openCameraIntent() {
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Started through the fragment, so the result reaches the fragment's onActivityResult,
        // which must pass it on here.
        mFragment.startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }

    public void openGalleryIntent() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        mFragment.startActivityForResult(pickPhoto, SELECT_PICTURE_RESULT_CODE);
    }

    public void deletePicture() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Shows the default image right away and pushes a request with a null photo; no
                // callback is given.
                setProfilePhotoImage(null);
                mFragment.getModel().getAccountManager().pushProfilePhoto(new ProfilePhotoRequest(null), null);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setTitle(R.string.delete_profile_picture_dialog_title);
        builder.create().show();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 202) {
            // Only the first grant result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showImageIntentDialog();
            } else {
                toast(R.string.photo_permission_rejected_warning);
            }
        }
    }

    /**
     * Looks up the file path of a media content Uri by querying its DATA column and reading the
     * first row; the cursor is closed on every path.
     */
    String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Stores the bitmap in the shared image collection with the title "Title" and parses the
     * returned string as a Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The model's onStart runs for every successful result, before the bitmap is read.
            mFragment.getModel().onStart();
            Bitmap resultBitmap = null;
            if (requestCode == CAMERA_REQUEST) {
                Bundle extras = data.getExtras();
                // Without EXTRA_OUTPUT, the camera app returns only a small thumbnail in the
                // "data" extra, so no downsampling is applied here.
                resultBitmap = (Bitmap) extras.get("data");
            } else if (requestCode == SELECT_PICTURE_RESULT_CODE) {
                Uri selectedImageUri = data.getData();
                String result = getRealPathFromURI(mFragment.getActivity(), selectedImageUri);
                resultBitmap = downsampleBitmap(PROFILE_PICTURE_SIZE, PROFILE_PICTURE_SIZE, result);
                try {
                    ExifInterface exif = new ExifInterface(result);
                    // Only the three rotation values change the matrix; normal, flipped or missing
                    // orientation keep the identity.
                    int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Matrix matrix = new Matrix();
                    if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                        matrix.postRotate(90);
                    } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                        matrix.postRotate(180);
                    } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                        matrix.postRotate(270);
                    }
                    // Any exception here, including a null bitmap from decoding, is swallowed,
                    // leaving the unrotated bitmap or null.
                    resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, true);
                } catch (Exception e) { }
            }
            // Nothing is pushed when no bitmap was produced.
            if (resultBitmap != null) {
                mFragment.getModel().getAccountManager().pushProfilePhoto(new ProfilePhotoRequest(bitmapToString(resultBitmap)), null);
            }
        }
    }

    public String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect; Base64.DEFAULT inserts line breaks
        // in the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bt = baos.toByteArray();
        return Base64.encodeToString(bt, Base64.DEFAULT);
    }

    /**
     * Note the parameter order (height, width). The file is decoded once only to read its size,
     * then decoded again with a power-of-two sample size plus density scaling. Example: 3000 by
     * 2000 with 500 gives dstWidth 6, sample size 4, a sampled 750 by 500, then density 750 to
     * 500, for a result of 500 by 333.
     */
    Bitmap downsampleBitmap(int height, int width, String uri) {

        final Bitmap source = BitmapFactory.decodeFile(uri);
        // Returns null when the file cannot be decoded as an image.
        if (source == null) {
            return null;
        }
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        source.recycle();
        // Compute the final dimension
        int dstWidth = sourceWidth / width;

        // Setup the decoding
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inDensity = 1;
        options.inTargetDensity = 1;

        // Grows the sample size to the largest power of two not above dstWidth: 6 gives 4, 8 gives
        // 8.
        while (options.inSampleSize * 2 <= dstWidth) {
            options.inSampleSize *= 2;
        }

        // When the power of two falls short, density scaling covers the remainder; the block below
        // may replace these values.
        if (options.inSampleSize != dstWidth) {
            options.inTargetDensity = options.inSampleSize;
            options.inDensity = dstWidth;
        }

        // Compute and assign density
        int dstSampledWidth = sourceWidth / options.inSampleSize;
        int dstSampledHeight = sourceHeight / options.inSampleSize;
        if (dstSampledWidth > width || dstSampledHeight > height) {
            // Compares aspect ratios by cross-multiplying: a wider image is limited by width,
            // otherwise by height.
            if (dstSampledWidth * height > dstSampledHeight * width) {
                options.inTargetDensity = width;
                options.inDensity = dstSampledWidth;
            } else {
                options.inTargetDensity = height;
                options.inDensity = dstSampledHeight;
            }
        }
        Bitmap decoded = BitmapFactory.decodeFile(uri, options);

        // DENSITY_NONE stops the bitmap from being rescaled by screen density when drawn.
        decoded.setDensity(Bitmap.DENSITY_NONE);
        return decoded;
    }

    /**
     * A non-null path goes to Picasso as a Uri string; null loads the default drawable. The photo
     * view is made visible in both cases.
     */
    public void setProfilePhotoImage(String path) {
        if (path != null) {
            CLog.v(TAG, "setProfilePhotoImage url");
            Picasso.with(mFragment.getActivity()).load(path).into(mProfilePhoto);
        } else{
            Picasso.with(mFragment.getActivity()).load(mDefaultPhotoResId).into(mProfilePhoto);
        }
        mProfilePhoto.setVisibility(View.VISIBLE);
    }

    /**
     * Decodes the image at the given content Uri and writes it as a PNG temp file in the cache
     * directory. Returns the file path, or null after logging any failure; the stream is closed in
     * every case.
     */
    private String makeTempFile(String path) {
        Bitmap bm = null;
        FileOutputStream fileOutputStream = null;
        String fileName = null;
        try {
            ContentResolver cr = mFragment.getActivity().getContentResolver();
            bm = BitmapFactory.decodeStream(cr.openInputStream(Uri.parse(path)));
            File file = File.createTempFile("profile_picture", "png", mFragment.getActivity().getCacheDir());
            fileOutputStream = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileName = file.getPath();
        } catch (Exception e) {
            CLog.e(TAG, e.toString());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    CLog.e(TAG, e.toString());
                }
            }
        }
        return fileName;
    }

    public void setDefaultPhoto(int resId) {
        mDefaultPhotoResId = resId;
    }

    /**
     * Shows the string resource as a long toast in the fragment's activity.
     */
    void toast(int resid) {
        Toast toast = Toast.makeText(mFragment.getActivity(), mFragment.getString(resid), Toast.LENGTH_LONG);
        toast.show();
    }
}
