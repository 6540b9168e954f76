package com.weibo.messenger.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class FileUtil {
    private static final String TAG = "FileUtil";
    
    public static boolean isPictureExist(String strsha1) {
        //Check if the picture exists in its MD5 folder
        File path = new File(Environment.getExternalStorageDirectory(),
                UIUtil.getMD5FolderString(strsha1));
        // Checking also creates the hash folder as a side effect.
        path.mkdirs();
        File imagefile = new File(path, strsha1 + Sms.getProtocolSuffix(1));
        return imagefile.exists();
    }
    
    /**
     * Get the image file path after saving
     * @param strsha1 sha1 name of the image
     * @return absolute path of the image file
     */
    public static String getImagePath(String strsha1) {
        //The picture is located in its MD5 folder
        File path = new File(Environment.getExternalStorageDirectory(),
                UIUtil.getMD5FolderString(strsha1));
        // The folder is created here so the returned path can be written to directly.
        path.mkdirs();
        File imagefile = new File(path, strsha1 + Sms.getProtocolSuffix(1));
        return imagefile.getAbsolutePath();
    }
    
    /**
     * Determine whether file exists
     * @param filePath 
     */
    public static boolean isFileExists(String filePath) {
        // This returns false both when the file is missing and when the check throws.
        boolean isExists = false;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                File f = new File(filePath);
                isExists = f.exists();
            }
        } catch(Exception ex) {
            MyLog.e(TAG, "isFileExists()", ex);
        }
        
        return isExists;
    }
    
    /**
     * Get file size
     * @param filePath 
     * @return -1 :failed 
     */
    public static long getFileSize(String filePath) {
        // -1 means missing or unreadable, while an existing empty file gives 0.
        long fileSize = -1L;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                fileSize = file.length();
            }
        } catch(Exception ex) {
            MyLog.e(TAG, "getFileSize()", ex);
            ErrLog.getInstance().e(TAG, "getFileSize()", ex);
        }
        
        return fileSize;
    }
    
    /**
     * Delete file
     * @param path The image/audio file path will be deleted
     */
    public static void deleteFile(String path) {
        // Null or empty paths are ignored, and a missing file is only logged.
        if (path != null && path.length() != 0) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
                MyLog.d(TAG, "delete " + path + " success");
            } else {
                MyLog.d(TAG, "delete " + path + " not exist! ");
            }
        }
    }
    
    /**
     * Rename file
     * @param oldfile The file path that will be rename
     * @param newfile The aim new file path
     * @return Return the new path
     */
    public static String renameFile(String oldfile,String newfile) {
        File tempfile = new File(oldfile);
        File newFile = new File(newfile);
        // The new absolute path is returned even when renameTo fails, so callers must check for
        // the file themselves.
        boolean success = tempfile.renameTo(newFile);
        MyLog.d(TAG, "Rename to " + newfile + " success: " + success);
        return newFile.getAbsolutePath();
    }
    
    /**
     * Rename file
     * @param filename The file full path (including name and suffix)
     * @param protocol The protocol deciding the target folder and the default suffix
     * @param originName Optional origin filename
     * @return Return the new path with the sha1 value
     * @throws IOException
     */
    public static String renameFile(String filename,int protocol,String originName) throws IOException {
        // The suffix comes from originName, lowercased and with its dot, so Photo.JPG gives .jpg.
        // When there is no usable suffix, the protocol's default applies.
        String fileSuffix = FileUtil.getSuffixNameOrEmpty(originName);
        if(TextUtils.isEmpty(fileSuffix)){
            fileSuffix = Sms.getProtocolSuffix(protocol);
        }
        String newname = StringUtil.getByteArraySHA1String(filename)+fileSuffix;
        String fileFolder = Sms.getProtocolPath(protocol,newname);
        newname = fileFolder + "/" +newname;
        File tempfile = new File(filename);
        // The rename result is not checked, so the new path is returned whether or not the file
        // moved.
        tempfile.renameTo(new File(newname));
        MyLog.d("UIUtil", "Rename new name " + newname);
        return newname;
    }
    
    //To prevent the media store scan the folder so that the image present in the gallery
    //and music folder in the audio player
    public static void createNoMediaFile(File path) {
        try {
            // Any failure to create the marker is logged and ignored, so callers continue either
            // way.
            File mediafile =  new File(path, ".nomedia");
            if (!mediafile.exists()) {
                mediafile.createNewFile();
            }
        } catch (Throwable t) {
            MyLog.e("UIUtil", "createNoMediatFile ", t);
        }
    }
    
    public static void createNoMediaFileForFolder(File path) {
        // Null and non-directories end the recursion, so only folders receive a marker.
        if (path == null || !path.isDirectory()) {
            return;
        }
        
        createNoMediaFile(path);
        
        File[] children = path.listFiles();
        for (File child:children) {
           createNoMediaFileForFolder(child);
        }
    }
    
    public static void createAllNoMediaFile() {
        // This only runs when the app's root folder already exists; nothing is created here.
        File path = new File(Environment.getExternalStorageDirectory(), "weiyou");
        if (path.isDirectory()) {
            createNoMediaFileForFolder(path);
        }
    }
    
    /**
     * save image to SD card with sha1 file name
     * @param image
     * @param context
     * @param open
     * @return
     */
    public static String saveImageToSDCardWithSHA1Name(Bitmap image, Context context, boolean open, int protocol) {
        String imagePath = null;
        if (image != null) {
            try {
                // The quality is searched with JPEG encoding and then reused for both formats.
                // Android ignores the quality value for PNG.
                int searchCompressQuality = searchCompressQuality(image);

                String filename;
                ByteArrayOutputStream bout;
                
                // The image is encoded twice: once in memory to derive the SHA-1 file name, then
                // again into the file. Identical encodings therefore get the same name and
                // overwrite each other.
                if (protocol == 4) {
                    bout = new ByteArrayOutputStream();
                    image.compress(CompressFormat.PNG, searchCompressQuality, bout); 
                    filename = StringUtil.getByteArraySHA1String(bout.toByteArray()) + ".png";
                } else {
                    bout = new ByteArrayOutputStream();
                    image.compress(CompressFormat.JPEG, searchCompressQuality, bout); 
                    filename = StringUtil.getByteArraySHA1String(bout.toByteArray()) + ".jpg";
                }
                
                bout.close();
                
                File path;
                // Protocol 4 goes to the fixed doodle folder. Every other protocol goes to a
                // folder derived from the hashed file name.
                switch (protocol) {
                    case 4:
                        path = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou doodle");
                        break;
                    default:
                        path = new File(Environment.getExternalStorageDirectory(),
                                UIUtil.getMD5FolderString(filename));
                }
                
                path.mkdirs();
                
                //To prevent the media store scan the folder so that the image present in the gallery
                //and music folder in the audio player
                FileUtil.createNoMediaFile(path);
                
                File imagefile = new File(path, filename);
                FileOutputStream fout = null;

                fout = new FileOutputStream(imagefile);
                if (protocol == 4) {
                    image.compress(CompressFormat.PNG, searchCompressQuality, fout);
                } else {
                    image.compress(CompressFormat.JPEG, searchCompressQuality, fout);
                }
                fout.flush();
                fout.close();
                imagePath = imagefile.getAbsolutePath();
            } catch (Throwable t) {
                // Any failure, including one in the quality search, yields null.
                MyLog.e("UIUtil", "Error writing image ", t);
            }
        }
        
        return imagePath;
    }
    
    /**
     * save image to SD card with the file path
     * @param image
     * @param context
     * @param filePath
     * @return
     */
    public static String saveImageToSDCardWithPath(Bitmap image,
            Context context, String filePath) {
        String imagePath = null;
        if (image != null) {
            try {
                // This uses the 80 KB quality search, and the output is always JPEG at the given
                // path.
                int searchCompressQuality = searchCompressQuality(image);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                image.compress(CompressFormat.JPEG, searchCompressQuality, bout);
                File imagefile = new File(filePath);
                FileOutputStream fout = null;
                fout = new FileOutputStream(imagefile);
                image.compress(CompressFormat.JPEG, searchCompressQuality, fout);
                fout.flush();
                fout.close();
                imagePath = imagefile.getAbsolutePath();
            } catch (Throwable t) {
                MyLog.e("UIUtil", "Error writing image ", t);
            }
        }

        return imagePath;
    }
    
    /**
     * save image to SD card with the file path
     * @param image
     * @param context
     * @param filePath
     * @return
     */
    public static String saveImageToSDCardWithPathBigger(Bitmap image,
            Context context, String filePath) {
        String imagePath = null;
        if (image != null) {
            try {
                // This uses the 20 KB to 70 KB quality search instead of the 80 KB one.
                int searchCompressQuality = searchCompressQualityBigger(image);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                image.compress(CompressFormat.JPEG, searchCompressQuality, bout);
                File imagefile = new File(filePath);
                FileOutputStream fout = null;
                fout = new FileOutputStream(imagefile);
                image.compress(CompressFormat.JPEG, searchCompressQuality, fout);
                fout.flush();
                fout.close();
                imagePath = imagefile.getAbsolutePath();
            } catch (Throwable t) {
                MyLog.e("UIUtil", "Error writing image ", t);
            }
        }

        return imagePath;
    }

    static public int searchCompressQualityBigger(Bitmap image) throws IOException {
        int begin = 0, end = 100;
        int middle = 100;
        File path = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou image");
        path.mkdirs();
        //To prevent the media store scan the folder so that the image present in the gallery
        //and music folder in the audio player
        FileUtil.createNoMediaFile(path);
        File imagefile = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou image/temp");
        FileOutputStream fout = null;
        fout = new FileOutputStream(imagefile);
        image.compress(CompressFormat.JPEG, middle, fout);
        /**
         * if the original image is smaller than 70k,
         * do not compress it.
         */
        if (imagefile.length() < 70 * 1024) {
            fout.close();
            imagefile.delete();
        } else {
            do {
                if (imagefile.length() > 70 * 1024) {
                    end = middle;
                }
                if (imagefile.length() < 20 * 1024) {
                    begin = middle;
                }
                // Integer division happens before the multiply. From begin 0 and end 100 this
                // gives 100/10*7 = 70, then 49, 28, 14, 7 and 0 while the file stays above 70 KB.
                // A result below 20 KB raises begin to that quality instead, so the next guess
                // goes up. The loop ends once the size is between 20 KB and 70 KB or the quality
                // is 0.
                middle = (begin + end) / 10 * 7;
                imagefile = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou image/temp");
                fout = new FileOutputStream(imagefile);
                image.compress(CompressFormat.JPEG, middle, fout);
                MyLog.d("UIUtil", "middle " + middle + " image size "
                        + imagefile.length());
                fout.close();
            } while (middle != 0
                    && (imagefile.length() > 70 * 1024 || imagefile.length() < 20 * 1024));
            imagefile.delete();
        }
        return middle;
    }
    
    /**
     * save doodle to SD card with the file path
     * @param image
     * @param context
     * @param filePath
     * @return
     */
    public static String saveDoodleToSDCardWithPath(Bitmap image, Context context, String filePath) {
        String imagePath = null;
        if (image != null) {
            try {
                // The quality comes from a JPEG search but is passed to PNG, which ignores it.
                int searchCompressQuality = searchCompressQuality(image);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                image.compress(CompressFormat.PNG, searchCompressQuality, bout);
                File imagefile = new File(filePath);
                FileOutputStream fout = null;
                fout = new FileOutputStream(imagefile);
                image.compress(CompressFormat.PNG, searchCompressQuality, fout);
                fout.flush();
                fout.close();
                imagePath = imagefile.getAbsolutePath();
            } catch (Throwable t) {
                MyLog.e("UIUtil", "Error writing doodle ", t);
            }
        }

        return imagePath;
    }
    
    static public int searchCompressQuality(Bitmap image) throws IOException {
        int begin = 0, end = 100;
        int middle = 100;
        File path = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou image");
        path.mkdirs();
        //To prevent the media store scan the folder so that the image present in the gallery
        //and music folder in the audio player
        FileUtil.createNoMediaFile(path);
        // Every search measures size through this one temp file. It is overwritten on each try and
        // deleted before the quality is returned.
        File imagefile = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou image/temp");
        FileOutputStream fout = null;
        fout = new FileOutputStream(imagefile);
        image.compress(CompressFormat.JPEG, middle, fout);
        /**
         * if the original image is not larger than 80k,
         * do not compress it.
         */
        if (imagefile.length() <= 80 * 1024) { //80k
            fout.close();
            imagefile.delete();
        } else if (imagefile.length() > 80 * 1024 
                && imagefile.length() < 200 * 1024) { //80k - 200k
            do {
                end = middle;
                // Since begin stays 0, each pass keeps 80% of the last quality, truncated: 100,
                // 80, 64, 51, 40, 32, 25, 20 and so on down to 0. The loop stops once the file is
                // 80 KB or less, or the quality reaches 0.
                middle = (int) ((begin + end) * 0.8);
                imagefile = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou image/temp");
                fout = new FileOutputStream(imagefile);
                image.compress(CompressFormat.JPEG, middle, fout);
                MyLog.d("UIUtil", "middle " + middle + " image size " + imagefile.length());
                fout.close();
            } while (middle != 0 && imagefile.length() > 80 * 1024);
            imagefile.delete();
        } else if (imagefile.length() >= 200 * 1024) { // >=200k
            do {
                end = middle;
                // This uses the same 80% step as above, but it stops at 200 KB or below. An image
                // that starts at 200 KB or more can therefore still end above 80 KB.
                middle = (int) ((begin + end) * 0.8);
                imagefile = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou image/temp");
                fout = new FileOutputStream(imagefile);
                image.compress(CompressFormat.JPEG, middle, fout);
                MyLog.d("UIUtil", "middle " + middle + " image size " + imagefile.length());
                fout.close();
            } while (middle != 0 && imagefile.length() > 200 * 1024);
            imagefile.delete();
        }
        return middle;
    }
    
    /**
     * Get absolute path based on URI
     * @param selectedImage 
     * @param context
     * @return String - absolute path
     */
    public static String getPathFromUri(Uri selectedImage, Context context) {
        String filePath = null;
        
        if(selectedImage.toString().startsWith("file:///")){
            //A file Uri is resolved directly instead of through the content resolver
            try {
                File temp = new File(new URI(selectedImage.toString()));
                filePath = temp.getAbsolutePath();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            // Other URIs are resolved through the DATA column, and null is returned when the query
            // has no row or no such column.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = context.getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex >= 0) {
                        filePath = cursor.getString(columnIndex);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        
        return filePath;
    }
    
    /**
     * Get file extension name
     * @param filename
     * @return
     */
    public static String getExtensionName(String filename) {
        // This returns the text after the last dot in its original case. With no dot or a trailing
        // dot, the whole name comes back lowercased, so a.JPG gives JPG and README gives readme.
        String tmp = filename == null ? null : filename.toLowerCase();
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length() - 1))) {
                tmp = filename.substring(dot + 1);
            }
        }
        return tmp;
    }
    
    public static String getSuffixNameOrEmpty(String filename) {
        // This keeps the dot and lowercases, so archive.TAR.GZ gives .gz. Null, no dot or a
        // trailing dot give an empty string.
        String tmp = "";
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length() - 1))) {
                tmp = filename.substring(dot).toLowerCase();
            }
        }
        return tmp;
    }
    
    public static String getName(String filename) {
        // This behaves exactly like getExtensionName.
        String tmp = filename == null ? null : filename.toLowerCase();
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length() - 1))) {
                tmp = filename.substring(dot + 1);
            }
        }
        return tmp;
    }
    
    /**
     * Detect the image suffix from the header bytes of the image data.
     * @param data
     * @return
     */
    public static String getImageFileSuffix(byte[] data) {
        String imageSuffix = null;
        
        // data must hold at least 10 bytes or these index checks throw. The first match wins, and
        // data that fits no pattern is still named .jpg.
        if (data[1] == 80 && data[2] == 78 && data[3] == 71) {
            imageSuffix =  ".png";
        } else if (data[0] == 71 && data[1] == 73 && data[2] == 70) {
            imageSuffix =  ".gif";
        } else if (data[6] == 74 && data[7] == 70 && data[8] == 73 && data[9] == 70) {
            imageSuffix =  ".jpg";
        } else {
            imageSuffix =  ".jpg";
        }
        
        return imageSuffix;
    }
    
    public static String getImageFileType(String imageFilePath) {
        String imageType = "" ;
        try {
            FileInputStream fin = new FileInputStream(imageFilePath);
            // Only the first 10 bytes are read, and a shorter file leaves the rest as zero. An
            // empty string is returned when no pattern matches or the file can't be read.
            byte[] data=new byte[10];
            fin.read(data);
            fin.close();
            if (data[1] == 80 && data[2] == 78 && data[3] == 71) {                
                imageType = "PNG";
            }
            else if (data[0] == 71 && data[1] == 73 && data[2] == 70) {
                imageType = "GIF";
            }
            else if (data[6] == 74 && data[7] == 70 && data[8] == 73 && data[9] == 70) {
                imageType = "JPG";
            }
        } catch (Exception e) {
            MyLog.e(TAG, "FileUtil - getImageFileType()", e);
        }
        
        return imageType;
    }
    
    /**
     * save the file received to the save folder
     * @param context
     * @return 
     */
    public static String saveFileToSavePath(Context context, String imagePath) {
        FileInputStream fi = null;
        FileOutputStream fo = null;
        String desFilePath = null;
        
        File path = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou_save");
        path.mkdirs();
        //To prevent the media store scan the folder so that the image present in the gallery
        //and music folder in the audio player
        FileUtil.createNoMediaFile(path);
        
        File imgFile = new File(imagePath);
        String imgNmae = imgFile.getName();
        // The name must contain a dot. Without one, substring throws here, outside the try, and
        // the exception reaches the caller.
        String fileSuffix = imgNmae.substring(imgNmae.lastIndexOf("."), imgNmae.length()); 
        Date d = new Date(System.currentTimeMillis());
        // Repeating s pads the seconds to six digits, so 7 seconds prints as 000007. Names only
        // differ per second, so a second save within the same second truncates and overwrites the
        // first copy.
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmssssss");
        File desFile = new File(path, s.format(d) + fileSuffix);
        try {
            fi = new FileInputStream(imgFile);
            fo = new FileOutputStream(desFile);
            // The file is copied in 1 KB chunks until read reports no more bytes.
            byte[] bt = new byte[1024];
            int count;
            while ((count = fi.read(bt)) > 0) {
                fo.write(bt, 0, count);
            }
            
            // This asks the media scanner to index the copy once the bytes are written.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + desFile));
            context.sendBroadcast(intent);  
            
            desFilePath = desFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            MyLog.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            MyLog.e(TAG, e.getMessage(), e);
        } finally {
            try {
                if (fi != null) fi.close();
                if (fo != null) fo.close();
            } catch (IOException e) {
                MyLog.e(TAG, e.getMessage(), e);
            }
        }
        return desFilePath;
    }
    
    /**
     * save the image to the save folder
     * @param context
     * @return 
     */
    public static String saveImageToSavePath(Bitmap image,
            Context context, String imagePath) {
        String imgFilePath = null;
        if (image != null) {
            try {
                int searchCompressQuality = searchCompressQuality(image);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                image.compress(CompressFormat.PNG, searchCompressQuality, bout);
                
                File path = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou_save");
                path.mkdirs();
                //To prevent the media store scan the folder so that the image present in the gallery
                //and music folder in the audio player
                FileUtil.createNoMediaFile(path);
                
                File imgFile = new File(imagePath);
                String imgNmae = imgFile.getName();
                // The source name must contain a dot. Only its suffix is used, and the content
                // written is always PNG whatever that suffix says.
                String fileSuffix = imgNmae.substring(imgNmae.lastIndexOf("."), imgNmae.length()); 
                Date d = new Date(System.currentTimeMillis());
                SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmssssss");
                File desFile = new File(path, s.format(d) + fileSuffix);
                
                FileOutputStream fout = null;
                fout = new FileOutputStream(desFile);
                image.compress(CompressFormat.PNG, searchCompressQuality, fout);
                fout.flush();
                fout.close();
                imgFilePath = desFile.getAbsolutePath();
            } catch (Throwable t) {
                MyLog.e("UIUtil", "Error writing image ", t);
            }
        }

        return imgFilePath;
    }
}
