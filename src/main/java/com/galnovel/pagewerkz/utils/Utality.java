/*
 * Static helpers for an Android book-reading app: screen-based layout sizes, network and
 * free-space checks, zip extraction kept inside a target folder, file size formatting, MD5 of
 * library files, date checks on stored token and session times, and copying rows of a per-user
 * SQLite settings file to and from JSON. Every database helper except isPageNumDisplayExist opens
 * the file named by the current user ID plus ".db" in the sync directory's settings folder.
 * copyUserDB puts that file in place, so it must run before saveBook, BackUpBooks, BackUpUser or
 * RestoreBooks can open it. BackUpBooks and BackUpUser produce the JSON shapes that RestoreBooks
 * and searchByBookID read back. Many helpers reach app-wide state through PageWerkzApp static
 * calls, and checkDate shares one static UTC date parser.
 */
package com.galnovel.pagewerkz.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galnovel.library.PageWerkzApp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * This class is used to assist some function . This class is not for holding
 * any part for logic implementation
 */
public class Utality
{
    // Height and width of cell image
    public static int NUM_OF_COLUMN = 3;
    /**
     * These statics are public and non-final, so any caller can reassign them for every other user
     * of the class; getColumnCount returns its own fixed values and does not read NUM_OF_COLUMN.
     */
    public static int TABLET_CELL_SIZE_IN_PX = 150;
    public static int TABLET_USER_PHOTO_SIZE = 150;
    public static double ITEM_RATIO = 1.9f;
    public static String tmpAPI_key = "";
    public static String tmpToken = "";

    /**
     * Tablets get five columns and other devices three, decided by PageWerkzApp.isTablet at each
     * call, so the count ignores the actual screen width; getBookColumnCount is the width-based
     * alternative.
     */
    public static int getColumnCount()
    {
        if (PageWerkzApp.isTablet())
            return 5;
        else
            return 3;
    }

    /**
     * Counts how many whole 107dp-wide book cells fit into the screen width minus side margins,
     * converting each dp value with the context's display density. Phones and portrait tablets
     * lose 16dp per side, other tablet orientations 32dp per side. Example: a 1080px-wide phone at
     * density 3 gives bookWidth 321px and margin 48px, so win_w is 984 and 984 / 321 truncates to
     * 3 columns. The width comes from getDeviceWidth, which reads the application context's
     * display, not the passed context.
     */
    public static int getBookColumnCount(Context context)
    {
        float bookWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 107, context.getResources().getDisplayMetrics());
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        float wideMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics());
        float win_w = 0;
        if (PageWerkzApp.isTablet())
        {
            int orientation = context.getResources().getConfiguration().orientation;
            // Any orientation other than portrait, including undefined, takes the wider landscape
            // margins.
            if (orientation != Configuration.ORIENTATION_PORTRAIT)
                win_w = getDeviceWidth() - (wideMargin * 2);
            else
            {
                win_w = getDeviceWidth() - (margin * 2);
            }
        }
        else
        {
            win_w = getDeviceWidth() - (margin * 2);
        }
        // The cast truncates toward zero, so a partial cell is dropped; a screen narrower than one
        // cell plus margins yields 0 columns.
        return (int) (win_w / bookWidth);
    }

    /**
     * True only when there is an active network and it reports itself connected; no active network
     * (null) counts as offline.
     */
    public static boolean isNetworkAvailable()
    {
        Context ctx = PageWerkzApp.getAppContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Unpacks every entry of the zip into destDir, recreating its folders, and returns true once
     * the whole archive is done. Each entry name is first passed through checkEntryPath, so a name
     * that resolves outside destDir throws, which lands in the catch and returns false; entries
     * written before that point stay on disk. Any other read or write IOException ends the same
     * way. Existing files with the same name are overwritten.
     */
    public static boolean extract(File src, File destDir)
    {
        // Closing the zip stream, also on an error, closes the underlying file stream too.
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(src)))
        {
            Timber.e("CHECKING NAME %s, %s", src.getName(), src.getAbsolutePath() + " *SIZE* " + src.getTotalSpace());
            ZipEntry entry = null;
            while ((entry = zin.getNextEntry()) != null)
            {
                String name = entry.getName();
                // Runs before any folder or file is created for the entry, so a rejected name
                // never touches the disk.
                Utality.checkEntryPath(destDir, name);

                if (entry.isDirectory())
                {
                    Utality.mkdirs(destDir, name);
                    continue;
                }
                /*
                 * this part is necessary because file entry can come before
				 * directory entry where is file located i.e.: /foo/foo.txt /foo/
				 */
                String dirpart = Utality.dirpart(name);
                // dirpart is null for a top-level name such as "a.txt", so no folder is made; for
                // "foo/bar/a.txt" it yields "foo/bar", which is checked and created before the
                // file is opened.
                if (dirpart != null)
                {
                    Utality.checkEntryPath(destDir, dirpart);
                    Utality.mkdirs(destDir, dirpart);
                }

                Utality.extractFile(zin, destDir, name);
            }
            // Runs once after the loop ends; getNextEntry already closes the previous entry on
            // each step.
            zin.closeEntry();
            return true;
        }
        catch (IOException e)
        {
            Timber.e(e.getLocalizedMessage(), " Error");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the test. The
     * entry is accepted when it resolves to outdir itself or to something under it; the separator
     * appended to the base keeps a sibling such as "/data/out2" from passing as a child of
     * "/data/out". Example: base "/data/out" and entry "../x" resolve to "/data/x", which does not
     * start with "/data/out/", so an IOException is thrown.
     */
    private static void checkEntryPath(File outdir, String path) throws IOException
    {
        String base = outdir.getCanonicalPath();
        String target = new File(outdir, path).getCanonicalPath();
        if (!target.equals(base) && !target.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
        {
            throw new IOException("Zip entry is outside of the target directory: " + path);
        }
    }

    /**
     * Creates the folder and any missing parents; a folder that cannot be created is not reported
     * here, and the later FileOutputStream for a file inside it then throws, which extract turns
     * into false.
     */
    private static void mkdirs(File outdir, String path)
    {
        File d = new File(outdir, path);
        if (!d.exists())
        {
            d.mkdirs();
        }
    }

    /**
     * Returns everything before the last separator, or null when there is none; on Android
     * File.separatorChar is '/', the same separator zip entry names use.
     */
    private static String dirpart(String name)
    {
        int s = name.lastIndexOf(File.separatorChar);
        return s == -1 ? null : name.substring(0, s);
    }

    /***
     * Extract entry to destination directory
     */
    private static void extractFile(ZipInputStream in, File outdir, String name) throws IOException
    {
        // Copies the current entry in 10 KB chunks until the stream reports end of entry with -1;
        // the caller has already positioned the stream with getNextEntry, and the ZipInputStream
        // stays open for the next entry. The output file is created or truncated, then closed by
        // try-with-resources.
        byte[] buffer = new byte[10240];
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(outdir, name))))
        {
            System.out.println("FILE SIZE" + outdir + "<<<");
            int count = -1;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * Moves by copying file's bytes into dest in 1 KB chunks and then deleting the source, which
     * does not depend on both paths sharing one file system. dest is created or truncated first.
     * If anything throws, the exception is only logged and the source is not deleted, while dest
     * may already hold part of the data.
     */
    public static void moveFile(File file, File dest)
    {
        try
        {
            InputStream in = new FileInputStream(file);
            OutputStream out = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1)
            {
                out.write(buf, 0, len);
            }
            in.close();

            out.flush();
            out.close();

            // Reached only after the copy finished and both streams closed without an exception.
            file.delete();

        }
        catch (FileNotFoundException ex)
        {
            Timber.e("tag" + ex.getMessage());
        }
        catch (Exception e)
        {
            Timber.e("tag" + e.getMessage());
        }

    }

    /**
     * Logs the user out when the current time is after the stored token expiry, parsed from the
     * server form "yyyy-MM-dd'T'HH:mm:ss" in the device's default time zone. The current time is
     * formatted and parsed back, which drops its milliseconds, so both sides compare at whole
     * seconds.
     */
    public static void checkForLogout()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String str_today_date = formatter.format(new Date());
        Timber.i("TOday Date " + str_today_date);

        String exp_date = PageWerkzApp.getTokenExpiryDate();
        Timber.i("EXPP Date " + exp_date);
        Date today_date = new Date();
        Date ep_date = new Date();

        try
        {
            today_date = formatter.parse(str_today_date);
            Timber.i("TODAY" + today_date.toString());

            // If the expiry string fails to parse, ep_date keeps the Date made before the try;
            // today_date was truncated from an even earlier moment, so it is not after ep_date and
            // no logout happens.
            ep_date = serverFormat.parse(exp_date);
            String str_ep_date = formatter.format(ep_date);
            Timber.i("EXPP" + ep_date.toString());

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        // If login date is over then Logout comes
        if (today_date.after(ep_date))
        {
            Timber.i("BEFORE LOGOUTChecking");
            PageWerkzApp.logout();
            return;
        }

    }

    /**
     * Decides from the stored last update time whether the cached token can still be used: true
     * while it is fresh, and false, after resetting the stored time to now, once it is stale. Both
     * times use the same local "yyyy-MM-dd HH:mm:ss" pattern, so the comparison works in whole
     * seconds.
     */
    public static boolean checkForExToken()
    {
        Timber.i("IN Check tokenTiptap");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String today_date = formatter.format(new Date());
        Timber.i("Today Date Time" + today_date);

        String last_updated_time = PageWerkzApp.getLastUpdateTime();
        Timber.i("Last Update Time" + last_updated_time);
        // An empty stored value is replaced by now, so the difference below is 0 ms and this call
        // returns true.
        if (last_updated_time.equalsIgnoreCase(""))
        {
            // Store current time first
            PageWerkzApp.setLastUpdateTime(today_date);
            last_updated_time = today_date;
        }

        Date dte_current_date = null;
        Date dte_last_date = null;
        try
        {

            dte_current_date = formatter.parse(today_date);
            dte_last_date = formatter.parse(last_updated_time);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // if last update time is within a day (plus one minute), the token is still valid
        Timber.e("TODAY" + dte_current_date.getTime());
        Timber.e("LAST TIME " + dte_last_date.getTime());
        long DiffInMiliSec = dte_current_date.getTime() - dte_last_date.getTime();
        Timber.e("DIFF" + DiffInMiliSec);
        Timber.e("Diff Hours " + DiffInMiliSec / 3600000 % 24);
        Timber.e("Left %s %s", dte_current_date.getTime() - dte_last_date.getTime(), "Right86400000");
        Timber.e("CHECK" + (dte_current_date.getTime() - dte_last_date.getTime()) / 86400000 + "Days");
        // 86460000 ms is 86,400,000 (24 hours) plus 60,000 (one minute). Example: last update at
        // 10:00:00 and now at 10:01:01 the next day gives 86,461,000, above the limit, so the
        // stored time is reset and false is returned; at 10:00:59 the difference is 86,459,000 and
        // true is returned. A clock set backwards gives a negative difference, which also returns
        // true.
        if (dte_current_date.getTime() - dte_last_date.getTime() > 86460000)
        {
            // Store Last updated time first

            PageWerkzApp.setLastUpdateTime(today_date);
            Timber.e("RETURNFALSE");
            return false;
        }
        else
        {
            Timber.e("RETURNTRUE");
            return true;
        }
    }

    /**
     * Returns 3 when PageWerkzApp.getUserType() is exactly the string "4" and 2 for any other
     * value; equals is called on the returned string, so it must not be null.
     */
    public static int getUserCount()
    {
        if (PageWerkzApp.getUserType().equals("4"))
            return 3;
        else
            return 2;

    }

    /**
     * Converts dp to pixels with the application display density, rounding by adding 0.5 before
     * the int cast: 5dp at density 1.5 is 7.5, plus 0.5 gives 8.
     */
    public static int DptoPX(int dp)
    {
        // Get the screen's density scale
        final float scale = PageWerkzApp.getAppContext().getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        int pixel = (int) (dp * scale + 0.5f);
        Timber.e("CHECK PX" + pixel);
        return pixel;

    }

    /**
     * Only views whose layout params support margins are changed; any other view is left as it is
     * without error. Values are pixels, and requestLayout makes the new margins take effect on the
     * next layout pass.
     */
    public static void setMargins(View v, int l, int t, int r, int b)
    {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }

    }

    /**
     * Gives a file's length, or for a folder the summed length of everything beneath it, walking
     * the tree with a work list instead of recursion. Each listed entry's length() is added,
     * including entries that are folders, whose length java.io.File leaves unspecified. A null or
     * missing node gives 0, and folders whose listFiles returns null are skipped.
     */
    public static long getFileSize(File node)
    {
        long size = 0;
        if (node != null && node.exists())
        {
            if (!node.isDirectory())
            {
                size = node.length();
            }
            else
            {
                List<File> container = new LinkedList<File>();
                container.add(node);
                while (!container.isEmpty())
                {
                    // Taking from the head of the list makes the walk breadth-first.
                    File one = container.remove(0);
                    if (!one.exists()) continue;
                    File[] list = one.listFiles();
                    // listFiles() could be null if an IO error occurs
                    if (list == null || list.length == 0) continue;
                    for (File inner : list)
                    {
                        size += inner.length();
                        if (inner.isDirectory()) container.add(inner);
                    }
                }
            }
        }

        return size;
    }

    /**
     * Free space on the data partition is available blocks times block size, handed to
     * bytesToHuman; 786,432 free blocks of 4,096 bytes is 3,221,225,472 bytes, shown as "3 GB".
     */
    public static String getAvailableInternalMemorySize()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return Utality.bytesToHuman(availableBlocks * blockSize);
    }

    /**
     * Divides by 1024 with integer division up to three times, stopping once the value drops below
     * 1024, so fractions are discarded and GB is the largest unit. Example: 1,048,575 bytes
     * becomes 1,023 KB (1023.999 truncated), then a comma is inserted three digits from the right,
     * giving "1,023KB" with no space before the suffix. Below 1024 there is no suffix at all, so
     * 512 gives "512".
     */
    public static String formatSize(long size)
    {
        String suffix = null;
        if (size >= 1024)
        {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024)
            {
                suffix = "MB";
                size /= 1024;
                if (size >= 1024)
                {
                    suffix = "GB";
                    size /= 1024;
                }
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Inserts grouping commas from the right in steps of three: 1023 has four digits, so one
        // comma goes at offset 1; only the GB branch can leave more than four digits.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0)
        {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Keeps at most two decimals and drops trailing zeros and a bare point: 1.5 gives "1.5", 2.0
     * gives "2", 1.234 gives "1.23". DecimalFormat rounds half-even and uses the default locale's
     * decimal separator, so some devices show a comma.
     */
    public static String floatForm(double d)
    {
        return new DecimalFormat("#.##").format(d);
    }

    /**
     * Picks the largest 1024-based unit not above the size and divides in double precision,
     * formatted by floatForm. Example: 1,536 bytes is at least Kb and below Mb, so 1536 / 1024 =
     * 1.5 gives "1.5 KB"; 1,023 gives "1023 byte". Eb is 2^60, which still fits in a long, so none
     * of the unit constants overflow.
     */
    public static String bytesToHuman(long size)
    {
        long Kb = 1 * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        if (size < Kb) return floatForm(size) + " byte";
        if (size >= Kb && size < Mb) return floatForm((double) size / Kb) + " KB";
        if (size >= Mb && size < Gb) return floatForm((double) size / Mb) + " MB";
        if (size >= Gb && size < Tb) return floatForm((double) size / Gb) + " GB";
        if (size >= Tb && size < Pb) return floatForm((double) size / Tb) + " TB";
        if (size >= Pb && size < Eb) return floatForm((double) size / Pb) + " PB";
        if (size >= Eb) return floatForm((double) size / Eb) + " EB";

        return "???";
    }

    private static int screenHeight;

    /**
     * Width in pixels of the default display, read through the application context's window
     * manager; the value follows the current orientation.
     */
    @SuppressWarnings("deprecation")
    public static int getDeviceWidth()
    {
        Context context = PageWerkzApp.getAppContext();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        return metrics.widthPixels;

    }

    /**
     * Prepares the per-user settings database and fills it from a backup. If setting.db is missing
     * it is copied from assets; then, unless a file for the current user ID already exists,
     * setting.db is renamed to the user ID plus ".db", and whenever the settings folder exists the
     * stored DB version is set. setting.db is then copied from assets again, which after a rename
     * is the only copy in place, before RestoreBooks writes the backed-up books and user into the
     * user's file.
     */
    public static void copyUserDB(final JSONArray books, final JSONObject user)
    {
        File outFile = new File(PageWerkzApp.getSyncDir() + "settings/setting.db");
        if (!outFile.exists()) PageWerkzApp.copyFileFromAssets("setting.db", outFile);

        File file = new File(PageWerkzApp.getSyncDir() + "settings/");
        if (file.exists())
        {
            File oldName = new File(file, "setting.db");
            // If the user's file already exists it is kept as it is and setting.db is left where
            // it is.
            File newName = new File(file, PageWerkzApp.getUserID() + ".db");
            if (!newName.exists())
            {
                if (oldName.exists()) oldName.renameTo(newName);
            }
            Timber.e("DB NEW NAME " + newName.getAbsolutePath());
            PageWerkzApp.setDBVersion(PageWerkzApp.DATABASE_VERSION);
        }

        PageWerkzApp.copyFileFromAssets("setting.db", outFile);

        RestoreBooks(books, user);
    }

    /**
     * Reads main/hash.txt in the library folder, joins its lines with newlines and trims the
     * result, so a one-line file yields just its text. Any IOException, including a missing file,
     * gives an empty string.
     */
    static public String readHashforLibrary()
    {
        File folder = new File(PageWerkzApp.getLibraryDir() + "main");
        File file = new File(folder, "hash.txt");
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String line = null;
        try
        {

            br = new BufferedReader(new FileReader(file));
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
                sb.append('\n');
            }
            br.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return "";
        }
        return sb.toString().trim();
    }

    /**
     * Streams the file through MD5 in 1 KB chunks and returns the digest as 32 lowercase hex
     * characters. Read errors reach the caller as IOException; if MD5 is unavailable the result is
     * an empty string.
     */
    static public String generateMD5forLib(File outFile) throws IOException
    {
        String md5Hex = "";

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(outFile);
            byte[] dataBytes = new byte[1024];

            int nread = 0;
            while ((nread = fis.read(dataBytes)) != -1)
            {
                md.update(dataBytes, 0, nread);
            }
            ;
            fis.close();
            byte[] mdbytes = md.digest();

            //convert the bytes to hex format
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < mdbytes.length; i++)
            {
                // Adding 0x100 to the unsigned byte forces three hex digits, and substring(1)
                // drops the leading 1 while keeping a leading zero: byte 0x0a becomes 0x10a,
                // "10a", then "0a".
                sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            md5Hex = sb.toString().trim();
            System.out.println("Digest(in hex format):: " + sb.toString());


        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        return md5Hex;
    }

    /**
     * Same digest as generateMD5forLib(File), applied to main.zip in the library folder; a missing
     * zip throws FileNotFoundException, an IOException passed to the caller.
     */
    static public String generateMD5forLib() throws IOException
    {
        String md5Hex = "";
        String path_zip = PageWerkzApp.getLibraryDir() + "/main.zip";

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(path_zip);
            byte[] dataBytes = new byte[1024];

            int nread = 0;
            while ((nread = fis.read(dataBytes)) != -1)
            {
                md.update(dataBytes, 0, nread);
            }
            ;
            fis.close();
            byte[] mdbytes = md.digest();

            //convert the bytes to hex format
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < mdbytes.length; i++)
            {
                sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            md5Hex = sb.toString().trim();
            System.out.println("Digest(in hex format):: " + sb.toString());


        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        return md5Hex;
    }

    /**
     * Current instant in UTC with milliseconds and a literal Z suffix, the same pattern readFormat
     * uses, so checkDate can parse what this returns.
     */
    public static String getCurrentUTCTime()
    {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(date);
        System.out.println(utcTime);
        return utcTime;
    }

    /**
     * Writes one row into the user's books table for each entry of the book's Classes array, every
     * row holding the same book fields plus that class's name, idClass and endDate. All book
     * fields are read before the database opens, so a missing field throws JSONException and
     * nothing is written; an error inside the class loop keeps the rows already inserted. Width is
     * fixed at "150", and UpdateAvailable and isUpdate start at "0".
     */
    public static void saveBook(final JSONObject jobj_book)
    {
        SQLiteDatabase db = null;
        try
        {
//			Loading  from JSON object


            String idBook = jobj_book.getString("idBook");
            String Book = jobj_book.getString("Book");
            String Version = jobj_book.getString("Version");
            String Url = jobj_book.getString("Url");
            String Color = jobj_book.getString("Color");
            String ImageUrl = jobj_book.getString("ImageUrl");
            String Thumbnail = jobj_book.getString("Thumbnail");
            String NumPages = jobj_book.getString("NumPages");
            String Visibality = jobj_book.getString("Visibality");
            String md5 = jobj_book.getString("MD5");
            String ReleaseDate = jobj_book.getString("ReleaseDate");
            String Size = jobj_book.getString("Size");
            String Description = jobj_book.getString("Description");
            String VersionReleaseDate = jobj_book.getString("VersionReleaseDate");
            String OnlineRequired = jobj_book.getString("OnlineRequired");
            String MobileSupport = jobj_book.getString("MobileSupport");
            int FullscreenMode = jobj_book.getInt("FullscreenMode");
            int ReadingMode = jobj_book.getInt("ReadingMode");


            String strClasses = jobj_book.getString("Classes");

            // The user's database file must already exist: openDatabase without a create flag
            // throws when it does not, and that exception is not caught here.
            String DB_FILE = PageWerkzApp.getUserID() + ".db";
            DB_FILE = PageWerkzApp.getSyncDir() + "settings/" + DB_FILE;
            Timber.e("TipTap");
            Timber.e("DB Path" + DB_FILE + "***");
            db = SQLiteDatabase.openDatabase(DB_FILE, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            JSONArray jobj_class = new JSONArray(strClasses);
            // An empty Classes array inserts no row for the book.
            for (int i = 0; i < jobj_class.length(); i++)
            {
                ContentValues cv = new ContentValues();
                cv.put("idBook", idBook);
                cv.put("Book", Book);
                cv.put("Version", Version);
                cv.put("Url", Url);
                cv.put("Color", Color);
                cv.put("ImageUrl", ImageUrl);
                cv.put("Thumbnail", Thumbnail);
                cv.put("NumPages", NumPages);
                cv.put("Visibality", Visibality);
                cv.put("MD5", md5);

                cv.put("Width", "150");
                cv.put("ReleaseDate", ReleaseDate);
                cv.put("UpdateAvailable", "0");
                cv.put("size", Size);
                cv.put("Description", Description);
                cv.put("VersionReleaseDate", VersionReleaseDate);
                cv.put("isUpdate", "0");
                cv.put("OnlineRequired", OnlineRequired);
                cv.put("MobileSupport", MobileSupport);
                cv.put("ReadingMode", ReadingMode);
                cv.put("FullscreenMode", FullscreenMode);

                // one row per class the book belongs to
                String ClassName = jobj_class.getJSONObject(i).getString("name");
                String idClass = jobj_class.getJSONObject(i).getString("idClass");
                String endDate = jobj_class.getJSONObject(i).getString("endDate");

                cv.put("ClassName", ClassName);
                cv.put("idClass", idClass);
                cv.put("endDate", endDate);

                // CONFLICT_REPLACE deletes any existing row that collides on a unique or primary
                // key and inserts this one; which columns collide is set by the table's schema.
                db.insertWithOnConflict("books", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                Timber.e("BOOK INSERTED");

            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (db != null && db.isOpen()) db.close();
        }

    }


    /**
     * Copies every row of the user's books table into a JSON object with the same field names,
     * except that the "size" column is saved under "Size"; these are the keys RestoreBooks reads
     * back. Any exception, such as a missing column (getColumnIndex gives -1 and the read then
     * fails) or a missing database file, is only logged and the array built so far is returned, so
     * a partial or empty array does not signal an error.
     */
    public static JSONArray BackUpBooks()
    {
        JSONArray arrBook = new JSONArray();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            cursor = null;
            String DB_FILE = PageWerkzApp.getUserID() + ".db";
            DB_FILE = PageWerkzApp.getSyncDir() + "settings/" + DB_FILE;
            db = SQLiteDatabase.openDatabase(DB_FILE, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            String query = String.format("SELECT * FROM books");

            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst())
            {
                do
                {
                    JSONObject j = new JSONObject();
                    String idBook = cursor.getString(cursor.getColumnIndex("idBook"));
                    String Book = cursor.getString(cursor.getColumnIndex("Book"));
                    String Version = cursor.getString(cursor.getColumnIndex("Version"));
                    String Url = cursor.getString(cursor.getColumnIndex("Url"));
                    String Color = cursor.getString(cursor.getColumnIndex("Color"));
                    String ImageUrl = cursor.getString(cursor.getColumnIndex("ImageUrl"));
                    String NumPages = cursor.getString(cursor.getColumnIndex("NumPages"));
                    String Visibality = cursor.getString(cursor.getColumnIndex("Visibality"));
                    String md5 = cursor.getString(cursor.getColumnIndex("MD5"));

                    String Width = cursor.getString(cursor.getColumnIndex("Width"));
                    String Teacher = cursor.getString(cursor.getColumnIndex("Teacher"));
                    String ClassName = cursor.getString(cursor.getColumnIndex("ClassName"));
                    String idClass = cursor.getString(cursor.getColumnIndex("idClass"));
                    String CurrentPage = cursor.getString(cursor.getColumnIndex("CurrentPage"));
                    String isLaunched = cursor.getString(cursor.getColumnIndex("isLaunched"));
                    String ReleaseDate = cursor.getString(cursor.getColumnIndex("ReleaseDate"));
                    String UpdateAvailable = cursor.getString(cursor.getColumnIndex("updateAvailable"));
                    String Class = cursor.getString(cursor.getColumnIndex("Class"));
                    String endDate = cursor.getString(cursor.getColumnIndex("endDate"));
                    String Size = cursor.getString(cursor.getColumnIndex("size"));
                    String Description = cursor.getString(cursor.getColumnIndex("Description"));
                    String Thumbnail = cursor.getString(cursor.getColumnIndex("Thumbnail"));
                    String VersionReleaseDate = cursor.getString(cursor.getColumnIndex("VersionReleaseDate"));
                    String isUpdate = cursor.getString(cursor.getColumnIndex("isUpdate"));
                    String isSample = cursor.getString(cursor.getColumnIndex("isSample"));
                    String OnlineRequired = cursor.getString(cursor.getColumnIndex("OnlineRequired"));
                    String MobileSupport = cursor.getString(cursor.getColumnIndex("MobileSupport"));
                    int ReadingMode = cursor.getInt(cursor.getColumnIndex("ReadingMode"));
                    int FullscreenMode = cursor.getInt(cursor.getColumnIndex("FullscreenMode"));


                    j.put("idBook", idBook);
                    j.put("Book", Book);
                    j.put("Version", Version);
                    j.put("Url", Url);
                    j.put("Color", Color);
                    j.put("ImageUrl", ImageUrl);
                    j.put("NumPages", NumPages);
                    j.put("Visibality", Visibality);
                    j.put("MD5", md5);
                    j.put("Width", Width);
                    j.put("Teacher", Teacher);
                    j.put("ClassName", ClassName);
                    j.put("idClass", idClass);
                    j.put("CurrentPage", CurrentPage);
                    j.put("isLaunched", isLaunched);
                    j.put("ReleaseDate", ReleaseDate);
                    j.put("updateAvailable", UpdateAvailable);
                    j.put("Class", Class);
                    j.put("endDate", endDate);
                    j.put("Size", Size);
                    j.put("Description", Description);
                    j.put("Thumbnail", Thumbnail);
                    j.put("VersionReleaseDate", VersionReleaseDate);
                    j.put("isUpdate", isUpdate);
                    j.put("isSample", isSample);
                    j.put("OnlineRequired", OnlineRequired);
                    j.put("MobileSupport", MobileSupport);
                    j.put("ReadingMode", ReadingMode);
                    j.put("FullscreenMode", FullscreenMode);
                    arrBook.put(j);
                }
                while (cursor.moveToNext());
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (db != null) db.close();
            if (cursor != null) cursor.close();
        }

        Timber.i("BACKUP BOOKS " + arrBook.toString());
        return arrBook;
    }

    /**
     * Reads the users table and keeps userName and eulaFlag; with several rows each one overwrites
     * the previous keys, so the last row read wins. An empty table or any error gives an empty
     * object, which RestoreBooks treats as no user to restore.
     */
    public static JSONObject BackUpUser()
    {
        JSONObject jobj_user = new JSONObject();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {

            String DB_FILE = PageWerkzApp.getUserID() + ".db";
            DB_FILE = PageWerkzApp.getSyncDir() + "settings/" + DB_FILE;
            db = SQLiteDatabase.openDatabase(DB_FILE, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            String query = String.format("SELECT * FROM users");

            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst())
            {
                do
                {
                    String userName = cursor.getString(cursor.getColumnIndex("userName"));
                    String eulaFlag = cursor.getString(cursor.getColumnIndex("eulaFlag"));
                    jobj_user.put("userName", userName);
                    jobj_user.put("eulaFlag", eulaFlag);
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (db != null) db.close();
            if (cursor != null) cursor.close();
        }

        Timber.i("BACKUP USER " + jobj_user.toString());
        return jobj_user;
    }

    /**
     * Writes each book saved by BackUpBooks into the current user's books table, replacing
     * colliding rows, and writes the user row too. Nothing happens for an empty array, so the user
     * is restored only when at least one book is present, and it is inserted once per book under
     * the same replace-on-conflict rule. A JSONException stops the loop and keeps rows already
     * written; database open errors are not caught here.
     */
    public static void RestoreBooks(final JSONArray arr_books, final JSONObject jobj_user)
    {
        if (arr_books.length() > 0)
        {
            SQLiteDatabase db = null;
            try
            {
                String DB_FILE = PageWerkzApp.getUserID() + ".db";
                DB_FILE = PageWerkzApp.getSyncDir() + "settings/" + DB_FILE;

                Timber.e("TipTap");
                Timber.e("DB Path" + DB_FILE + "***");
                db = SQLiteDatabase.openDatabase(DB_FILE, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                for (int i = 0; i < arr_books.length(); i++)
                {
                    JSONObject j = null;
                    j = arr_books.getJSONObject(i);
                    String idBook = j.getString("idBook");
                    String Book = j.getString("Book");
                    String Version = j.getString("Version");
                    String Url = j.getString("Url");
                    String Color = j.getString("Color");
                    String ImageUrl = j.getString("ImageUrl");
                    String NumPages = j.getString("NumPages");
                    String Visibality = j.getString("Visibality");
                    String md5 = j.getString("MD5");
                    String Width = j.getString("Width");
                    String ClassName = j.getString("ClassName");
                    String idClass = j.getString("idClass");
                    String CurrentPage = j.getString("CurrentPage");
                    String isLaunched = j.getString("isLaunched");
                    String ReleaseDate = j.getString("ReleaseDate");
                    String UpdateAvailable = j.getString("updateAvailable");
                    String Size = j.getString("Size");
                    String Description = j.getString("Description");
                    String Thumbnail = j.getString("Thumbnail");
                    String VersionReleaseDate = j.getString("VersionReleaseDate");
                    String isUpdate = j.getString("isUpdate");
                    // Backups without an isSample key count as non-sample; the stored value is the
                    // text read or "false".
                    boolean isSample = j.has("isSample");
                    String isSample_val = isSample ? j.getString("isSample") : "false";
                    String endDate = "";
                    // Sample books skip endDate, leaving the column out of the row; non-sample
                    // books must carry endDate or getString throws. Boolean.parseBoolean matches
                    // only "true", ignoring case.
                    if (Boolean.parseBoolean(isSample_val))
                        Timber.e("End date is empty");
                    else
                        endDate = j.getString("endDate");

                    // getBoolean accepts a JSON boolean or the strings "true" and "false"; these
                    // values are stored back as "true" or "false" text, and ReadingMode as its
                    // decimal string.
                    boolean OnlineRequired = j.getBoolean("OnlineRequired");
                    boolean MobileSupport = j.getBoolean("MobileSupport");
                    int ReadingMode = j.getInt("ReadingMode");

                    ContentValues cv = new ContentValues();
                    cv.put("idBook", idBook);
                    cv.put("Book", Book);
                    cv.put("Version", Version);
                    cv.put("Url", Url);
                    cv.put("Color", Color);
                    cv.put("ImageUrl", ImageUrl);
                    cv.put("NumPages", NumPages);
                    cv.put("Visibality", Visibality);
                    cv.put("MD5", md5);
                    cv.put("Width", Width);
                    cv.put("ClassName", ClassName);
                    cv.put("idClass", idClass);
                    cv.put("CurrentPage", CurrentPage);
                    cv.put("isLaunched", isLaunched);
                    cv.put("ReleaseDate", ReleaseDate);
                    cv.put("updateAvailable", UpdateAvailable);
                    // An empty endDate, as set for samples, leaves the column out of the row
                    // instead of storing an empty string.
                    if (!endDate.equalsIgnoreCase(""))
                        cv.put("endDate", endDate);
                    cv.put("Size", Size);
                    cv.put("Description", Description);
                    cv.put("Thumbnail", Thumbnail);
                    cv.put("VersionReleaseDate", VersionReleaseDate);
                    cv.put("isUpdate", isUpdate);
                    cv.put("isSample", isSample_val);
                    cv.put("OnlineRequired", String.valueOf(OnlineRequired));
                    cv.put("MobileSupport", String.valueOf(MobileSupport));
                    cv.put("ReadingMode", String.valueOf(ReadingMode));

                    db.insertWithOnConflict("books", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    Timber.e("BOOK INSERTED");

                    // Restore User info, when the backup holds one
                    if (jobj_user.has("userName"))
                    {
                        // eulaFlag must be present whenever userName is, or getString throws and
                        // ends the restore.
                        ContentValues cv_user = new ContentValues();
                        cv_user.put("userName", jobj_user.getString("userName"));
                        cv_user.put("eulaFlag", jobj_user.getString("eulaFlag"));
                        db.insertWithOnConflict("users", null, cv_user, SQLiteDatabase.CONFLICT_REPLACE);
                    }

                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (db != null && db.isOpen()) db.close();
            }

        }
    }

    /**
     * Wraps each element in double quotes and returns Arrays.toString of the result, so elements a
     * and b give the text ["a", "b"] with brackets and comma-space separators; an empty array
     * gives "[]". Quotes inside elements are not escaped.
     */
    public static String addQuotes(final String[] arr)
    {
        String[] arr_quoted = new String[arr.length];
        for (int i = 0; i < arr.length; i++)
        {
            arr_quoted[i] = "\"" + arr[i] + "\"";
        }
        Timber.e("ADDED QUOTES" + Arrays.toString(arr_quoted));
        return Arrays.toString(arr_quoted);
    }

    // Parse server format

    public static SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Sets the shared parser to UTC once when the class loads, so the literal Z in the pattern is
     * read as UTC rather than local time.
     */
    static
    {
        readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns true only when the close date parses and lies before the current moment. The literal
     * text "null", an unparsable string or a future date all give false. Parsing goes through the
     * shared readFormat in UTC.
     */
    public static boolean checkDate(String sClosedate)
    {
        if (sClosedate.equals("null"))
        {
            return false;
        }
        else
        {
            Date today = new Date();
            Date close_date = new Date();
            try
            {
                close_date = readFormat.parse(sClosedate);
                Timber.i("CLOSE DATE " + close_date.toString());
                if (today.after(close_date))
                {
                    Timber.i("TODAY IS OVER CLOSE DATE");
                    return true;
                }
                else
                {
                    return false;
                }
            }
            catch (ParseException e)
            {

                e.printStackTrace();
            }
        }
        return false;

    }

    /**
     * Joins elements with commas and no spaces, so a, b, c gives "a,b,c" and an empty array gives
     * ""; the trailing comma from the loop is deleted once at the end. Elements are not quoted or
     * escaped.
     */
    public static String getCSV(final String[] arr)
    {
        String csv = "";
        if (arr.length > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (String s : arr)
            {
                sb.append(s).append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            csv = sb.toString();
        }

        return csv;
    }

    /**
     * Current local time as "yyyy/MM/dd HH:mm:ss" in the default time zone; the result is empty
     * only if formatting throws.
     */
    public static String getCurrentDateTime()
    {
        String currentDateTime = "";
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            currentDateTime = sdf.format(new Date());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return currentDateTime;
    }

    /**
     * Opens the book's contents.db read-only and reports whether its Pages table has a
     * PageNumDisplay column, taking the column names from a query on Pages. A missing book folder,
     * database or Pages table makes openDatabase or query throw, which is logged and gives false.
     */
    public static boolean isPageNumDisplayExist(String bookID)
    {
        boolean isExist = false;
        String db_path = PageWerkzApp.getContentsDir() + bookID + File.separator + "contents.db";

        try
        {
            SQLiteDatabase db;
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor cur = db.query("Pages", null, null, null, null, null, null);
            List<String> listColumnName = Arrays.asList(cur.getColumnNames());
            isExist = listColumnName.contains("PageNumDisplay");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return isExist;
    }

    /**
     * Scans the whole array and returns the last object whose idBook equals id, or null when none
     * matches; the loop does not stop at a match, so with duplicate IDs the later entry wins. An
     * element that is not an object or lacks idBook is logged and skipped.
     */
    public static JSONObject searchByBookID(String id, JSONArray arr_backup_books)
    {
        JSONObject ret = null;
        for (int i = 0; i < arr_backup_books.length(); i++)
        {
            try
            {
                if (arr_backup_books.getJSONObject(i).getString("idBook").equals(id))
                {
                    ret = arr_backup_books.getJSONObject(i);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * True only when the text from the last dot on is exactly ".db", compared case-sensitively:
     * "a.db" gives true, "a.DB" and "a.db.zip" give false. A name whose only dot is its first
     * character, such as ".db", counts as having no extension because i must be above 0.
     */
    public static boolean checkFileExtension(String file_name)
    {
        String extension = "";

        int i = file_name.lastIndexOf(".");
        if (i > 0)
        {
            extension = file_name.substring(i);
        }

        if (extension.equals(".db"))
            return true;
        else
            return false;

    }

    /**
     * get ratio dimen.
     *
     * @param ratioVal  the ratio val
     * @param dimenSize the dimen size
     * @return the scaled dimension
     */
    public static int getRatioDimen(double ratioVal, int dimenSize)
    {
        // The cast truncates toward zero: ratio 1.5 with size 101 gives 151.5, returned as 151.
        final double retVal = dimenSize * ratioVal;
        return (int) retVal;

    }

    /**
     * Returns true only when free bytes on the data partition exceed 2.5 times the given size, so
     * 100 MB uncompressed needs more than 250 MB free. The size is compared as a double, and free
     * space is block size times available blocks, as in getAvailableInternalMemorySize.
     */
    public static boolean checkEnoughSpace(long totalUncompressedSize)
    {
        File internalStorage = Environment.getDataDirectory();
        StatFs statFs = new StatFs(internalStorage.getPath());

        long blockSize = statFs.getBlockSize();

        long availableSize = blockSize * statFs.getAvailableBlocks();

        Timber.d("AVAI SIZE " + availableSize, "TOTOAL SIZE " + (totalUncompressedSize * 2.5));

        return availableSize > totalUncompressedSize * 2.5;

    }

    public static boolean isValidEmail(String txtEmail)
    {
        String regex = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(txtEmail);
        return m.matches();
    }

    /**
     * Writes body as the whole content of the named file in the app's files folder, replacing any
     * earlier content, in the platform default charset. Failures are only logged.
     */
    public static void writeTextFile(String body, String file_name)
    {
        File myFile = new File(PageWerkzApp.getAppFilesDir(), file_name);
        try
        {
            // Has no effect when the file exists; the FileOutputStream below creates or truncates
            // the file either way.
            myFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(myFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(body);
            myOutWriter.close();
            fOut.flush();
            fOut.close();
        }
        catch (IOException e)
        {
            Timber.e("Fail to write file");
        }
    }

}
