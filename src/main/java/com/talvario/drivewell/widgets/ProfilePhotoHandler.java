/*
 * Lets the user change a profile photo with the camera, pick one from the gallery or delete it,
 * and sends the result to the account manager. A click on the photo or the text under it first
 * checks storage permission. If permission is granted it shows a three-option dialog; otherwise it
 * asks for permission, and the host must forward the answer to onRequestPermissionsResult. The
 * host must also forward camera and gallery results to onActivityResult. There, gallery images are
 * scaled to about 500 pixels and turned upright from their EXIF tag, and any image is sent as
 * Base64 PNG. photoInit must run before setProfilePhotoImage, since the latter draws into the view
 * it stores.
 */
package com.talvario.drivewell.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.model.types.ProfilePhotoRequest;
import com.talvario.drivewell.service.CLog;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProfilePhotoHandler {

    public final String TAG = "ProfilePhotoHandler";

    /**
     * Target bound in pixels that gallery images are scaled to fit inside before upload.
     */
    private final int PROFILE_PICTURE_SIZE = 500;

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells camera and gallery
     * results apart by these values.
     */
    private final int SELECT_PICTURE_RESULT_CODE = 22;
    private final int CAMERA_REQUEST = 204;

    /**
     * Drawable shown when there is no photo URL; setDefaultPhoto can replace it.
     */
    int mDefaultPhotoResId = R.drawable.photo_default;

    String PROFILE_PHOTO_PATH;
    RoundedImageView mProfilePhoto;
    TextView mUnderPhotoText;
    DwFragment mFragment;


    public ProfilePhotoHandler(DwFragment fragment) {
        super();
        this.mFragment = fragment;
        // Builds a directory path under external storage root, ending with a separator.
        PROFILE_PHOTO_PATH = Environment.getExternalStorageDirectory() + File.separator + "profile" + File.separator;

    }


    /**
     * Stores the views and attaches the same permission-checking listener to both, so tapping
     * either one opens the photo options.
     */
    public void photoInit(RoundedImageView profilePhotoImage, TextView profilePhotoUnderImage) {

        // Get profile image
        mProfilePhoto = profilePhotoImage;
        mProfilePhoto.setOnClickListener(getClickListener());

        mUnderPhotoText = profilePhotoUnderImage;
        mUnderPhotoText.setOnClickListener(getClickListener());
    }

    /**
     * Returns a new listener on each call. Code 202 passed to requestPermissions is the case
     * onRequestPermissionsResult handles.
     */
    public View.OnClickListener getClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check for permission
                if (ContextCompat.checkSelfPermission(mFragment.getActivity(),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {

                    // The user has already previously granted permission -- permission granted
                    showImageIntentDialog();

                } else {
                    // Request permission, done asynchronously, onRequestPermissionsResult will pick it up.
                    String[] permissions = new String[2];
                    permissions[0] = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    permissions[1] = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    ActivityCompat.requestPermissions(mFragment.getActivity(), permissions, 202);
                    return;
                }

            }
        };
    }



    /**
     * The "which" index follows the order of items in the edit_image_options array: 0 camera, 1
     * gallery, 2 delete; any other index does nothing.
     */
    public void showImageIntentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());

        builder.setItems(R.array.edit_image_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Camera
                        openCameraIntent();
                        break;
                    case 1:
                        // Gallery
                        openGalleryIntent();
                        break;
                    case 2:
                        // Delete
                        deletePicture();
                        break;
                    default:
                        break;
                }
            }
        });

        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.show();
    }

	/*
     * Launch Android Intent for Camera
	 */

    public void openCameraIntent() {
        // With no output URI set, the camera app returns a small thumbnail Bitmap in the "data"
        // extra, which is what onActivityResult reads.
        Intent intentCamera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        mFragment.startActivityForResult(intentCamera, CAMERA_REQUEST);

    }


	/*
     * Launch Android Intent for Gallery
	 */

    public void openGalleryIntent() {
        // Asks for one image from the shared media store; the chosen item's content URI comes back
        // through data.getData().
        Intent intentGallery = new Intent(Intent.ACTION_PICK,

                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        mFragment.startActivityForResult(intentGallery, SELECT_PICTURE_RESULT_CODE);

    }


    /**
     * Asks for confirmation first. On delete, the default drawable is shown at once and a request
     * with a null image is pushed. Cancel only closes the dialog.
     */
    public void deletePicture() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());

        builder.setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User hit delete
                        setProfilePhotoImage(null);
                        mFragment.getModel().getAccountManager().pushProfilePhoto(new ProfilePhotoRequest(null), null);

                    }
                });


        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Cancelled
                    }
                });

        builder.setTitle(R.string.delete_profile_picture_dialog_title);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch( requestCode )
        {
            case 202:
                // Only the first result is checked; a refusal or an empty result array shows the
                // warning toast.
                if( grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    showImageIntentDialog();
                }
                else {
                    toast(R.string.photo_permission_rejected_warning);
                }
                break;
            default:
                break;

        }
    }

    /**
     * Looks up the file path stored in the media store's DATA column for a content URI. It reads
     * the first row, and the finally block closes the cursor on both the normal and the exception
     * path.
     */
    String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };

            cursor = context
                    .getContentResolver()
                    .query(contentUri,
                            proj,
                            null,
                            null,
                            null);

            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            cursor.moveToFirst();
            return cursor.getString(column_index);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts the bitmap into the media store with the title "Title" and returns the URI string
     * that insertImage gives back, parsed into a Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title",

                null);

        return Uri.parse(path);

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored. A camera result gives a thumbnail that is used
        // as is. A gallery result is loaded from its file path, scaled, then rotated.
        if (resultCode == Activity.RESULT_OK) {
            mFragment.getModel().onStart();
            Bitmap getImage = null;

            if (requestCode == CAMERA_REQUEST) {
                Bundle extras = data.getExtras();
                getImage = (Bitmap) extras.get("data");

            } else if (requestCode == SELECT_PICTURE_RESULT_CODE) {

                Uri selectedImageUri = data.getData();

                String selectedImagePath = getRealPathFromURI(mFragment.getActivity(), selectedImageUri);

                getImage = downsampleBitmap(PROFILE_PICTURE_SIZE, PROFILE_PICTURE_SIZE, selectedImagePath);
                if (getImage != null) {
                    try {
                        // EXIF orientation is read from the original file because decoding ignores
                        // it. For example, ORIENTATION_ROTATE_90 rotates the scaled bitmap 90
                        // degrees. Any other value leaves the matrix as identity, and createBitmap
                        // copies the image unrotated.
                        ExifInterface exif = new ExifInterface(selectedImagePath);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);

                        Matrix matrix = new Matrix();
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            matrix.postRotate(90);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            matrix.postRotate(180);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            matrix.postRotate(270);
                        }
                        // rotating bitmap
                        getImage = Bitmap.createBitmap(getImage, 0, 0, getImage.getWidth(), getImage.getHeight(), matrix,
                                true);

                    } catch (Exception e) {

                    }

                }
            }

            // Nothing is pushed if the camera gave no bitmap or the file could not be decoded.
            if (getImage != null) {
                mFragment.getModel().getAccountManager().pushProfilePhoto(new ProfilePhotoRequest(bitmapToString(getImage)), null);
            }
        }
    }


    /**
     * PNG is lossless, so the quality argument has no effect. Flag 0 is Base64.DEFAULT, which
     * wraps lines in the output.
     */
    public String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        return Base64.encodeToString(byteArrayBitmapStream.toByteArray(), 0);
    }

    /**
     * Decodes the file once at full size only to read its size, then decodes again with a
     * power-of-two sample size and a density ratio so the result fits in reqWidth by reqHeight.
     * Example with 3000x4000 and 500x500: widthRatio is 6, so inSampleSize grows 1, 2, 4. Since 4
     * is not 6, the density is first set to 4/6. Sampled size is 750x1000, which is taller than
     * the box, so the density becomes 500/1000 and the result is 375x500.
     */
    Bitmap downsampleBitmap(int reqHeight, int reqWidth, String imagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) return null;
        int width = bitmap.getWidth(),
                height = bitmap.getHeight();
        bitmap.recycle();
        final int widthRatio = width / reqWidth;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;

        opts.inDensity = 1;
        opts.inTargetDensity = 1;
        while (opts.inSampleSize * 2 <= widthRatio) {
            opts.inSampleSize *= 2;
        }

        // Scales the remaining factor between the sample size and widthRatio through
        // inTargetDensity/inDensity, since inSampleSize can only be a power of two.
        if (opts.inSampleSize != widthRatio) {
            opts.inTargetDensity = opts.inSampleSize;
            opts.inDensity = widthRatio;
        }

        int newWidth = width / opts.inSampleSize,
                newHeight = height / opts.inSampleSize;

        // Cross-multiplying compares aspect ratios without division. The wider side decides which
        // bound the density ratio scales to.
        if (newWidth > reqWidth || newHeight > reqHeight) {
            if (newWidth * reqHeight > newHeight * reqWidth) {
                opts.inTargetDensity = reqWidth;
                opts.inDensity = newWidth;
            } else {
                opts.inTargetDensity = reqHeight;
                opts.inDensity = newHeight;
            }
        }
        bitmap = BitmapFactory.decodeFile(imagePath, opts);
        // DENSITY_NONE keeps later drawing from rescaling the bitmap by the fake densities used
        // for decoding.
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        return bitmap;
    }

    /**
     * A null URL loads the default drawable, so calling this with null resets the photo. Picasso
     * loads asynchronously into the stored view.
     */
    public void setProfilePhotoImage(String profilePhotoUrlString) {
        if (profilePhotoUrlString != null) {
            CLog.v(TAG, "setProfilePhotoImage url");
            Picasso.with(mFragment.getActivity()).load(profilePhotoUrlString)
                    .into(mProfilePhoto);
        }
        else
            Picasso.with(mFragment.getActivity()).load(mDefaultPhotoResId)
                    .into(mProfilePhoto);

        mProfilePhoto.setVisibility(View.VISIBLE);
    }

    /**
     * Decodes the image behind a content URI, writes it as PNG into a new temp file in the app
     * cache directory, and returns that file's path. Any failure is logged and returns null; the
     * stream is closed whether or not writing succeeded.
     */
    private String makeTempFile(String uri) {
        Bitmap bm = null;
        FileOutputStream fos = null;
        try {
            bm = BitmapFactory.decodeStream(mFragment.getActivity().getContentResolver().openInputStream(Uri.parse(uri)));
            File tempFile = File.createTempFile("profile_picture", "png", mFragment.getActivity().getCacheDir());
            fos = new FileOutputStream(tempFile);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            return tempFile.getPath();
        } catch (Exception e) {
            CLog.e(TAG, e.toString());
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    CLog.e(TAG, e.toString());
                }
            }
        }
    }


    public void setDefaultPhoto(int photoId) {
        mDefaultPhotoResId = photoId;
    }

    void toast(int strRes)
    {
        // Uses the fragment's activity and resources, so it only works while the fragment is
        // attached.
        Toast.makeText(mFragment.getActivity(), mFragment.getString(strRes), Toast.LENGTH_LONG).show();
    }
}
