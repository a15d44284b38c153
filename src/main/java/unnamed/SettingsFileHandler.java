/*
 * Keeps a settings file as a static list of text lines, lets subclasses pull integers out of
 * bracketed fields while leaving $n placeholders in their place, and later writes the lines back
 * with new values substituted. loadSettings fills patternLines from storage and then calls
 * applyLoadedLines, where a subclass uses the take helpers. saveSettings waits for write access,
 * allocates outputLines to match patternLines, and calls fillOutputLines, where the subclass uses
 * the fill helpers; it then writes the lines. Both arrays are static and shared by every instance,
 * and each constructor call replaces patternLines with an empty list.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Settings file handler class.
 */

public abstract class SettingsFileHandler extends ConfigHandler {
    public SettingsFileHandler(Context context) {
        super(context);

        patternLines = new ArrayList<>();
    }

    static ArrayList<String> patternLines;
    private static String[] outputLines;

    /**
     * Reads the number in the first [...] of the line and puts $0 in its place. For "X=[+5]": '['
     * is at 2, so posStart is 3; the '+' moves valueStart to 4 and ']' is at 5. It returns 5 and
     * the line becomes "X=[$0]", so the '+' is dropped along with the digits. A non-numeric field
     * makes parseInt throw NumberFormatException.
     */
    protected static int takeIntAndMarkPlaceholder(int index) {
        String pattern = patternLines.get(index);
        int posStart = pattern.indexOf('[') + 1;
        int valueStart = posStart;
        if(pattern.charAt(valueStart) == '+') valueStart++;
        int posEnd = pattern.indexOf(']', valueStart);

        int item = Integer.parseInt(pattern.substring(valueStart, posEnd));
        pattern = pattern.substring(0, posStart) + "$0" + pattern.substring(posEnd);
        patternLines.set(index, pattern);
        return item;
    }

    /**
     * Walks lines from the end, skips the last line starting with '{', and returns the text
     * between the last 'v' and the last '}' of the one before it. For "{av12}" that is "12". It
     * returns null when fewer than two such lines exist.
     */
    protected static String findSecondBlockValue() {
        boolean firstBlockSeen = false;

        for(int n = patternLines.size() - 1; n >= 0; n--) {
            String line = patternLines.get(n);
            if(line.length() > 0 && line.charAt(0) == '{') {
                if(firstBlockSeen) {
                    return line.substring(line.lastIndexOf('v') + 1, line.lastIndexOf('}'));
                } else {
                    firstBlockSeen = true;
                }
            }
        }

        return null;
    }

    /**
     * Replaces every $0 in the stored pattern line. outputLines exists only once saveSettings has
     * allocated it, so call this only from fillOutputLines.
     */
    protected static void fillPlaceholder(int index, String value) {
        outputLines[index] = patternLines.get(index).replace("$0", value);
    }

    /**
     * Substitutes $0, $1, … in order. For "R=[$0],[$1],[$2]" with 4, 5 and 6, it writes
     * "R=[4],[5],[6]".
     */
    protected static void fillPlaceholders(int index, int... values) {
        outputLines[index] = patternLines.get(index);
        for(int n = 0; n < values.length; n++) {
            outputLines[index] = outputLines[index].replace("$" + n, String.valueOf(values[n]));
        }
    }

    /**
     * Three-field version of takeIntAndMarkPlaceholder: "R=[1],[+2],[3]" returns {1, 2, 3} and
     * leaves "R=[$0],[$1],[$2]".
     */
    protected static int[] takeThreeIntsAt(int index) {
        int[] items = new int[3];

        String pattern = patternLines.get(index);
        // The next '[' is searched from the previous ']' position
        int posEnd = 0;
        for(int n = 0; n < items.length; n++) {
            int posStart = pattern.indexOf('[', posEnd) + 1;
            int valueStart = posStart;
            if(pattern.charAt(valueStart) == '+') valueStart++;
            posEnd = pattern.indexOf(']', valueStart);

            items[n] = Integer.parseInt(pattern.substring(valueStart, posEnd));
            pattern = pattern.substring(0, posStart) + "$" + n + pattern.substring(posEnd);
        }

        patternLines.set(index, pattern);
        return items;
    }

    /**
     * Set by the caller before loadSettings; saveSettings replaces it with what awaitWriteAccess
     * returns.
     */
    public AbstractFile storage;

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected final void loadSettings() throws IOException, VersionMismatchException, ConfigException {
        // Cleared first so that a second load does not append to the lines of the first.
        patternLines.clear();

        String currentLine;
        FileInputStream stream = storage.openInputStream();
        BufferedReader reader = new BufferedReader(new FileReader(stream.getFD()));
        while((currentLine = reader.readLine()) != null) {
            patternLines.add(currentLine);
        }
        reader.close();
        stream.close();

        // An empty file stops here, so applyLoadedLines always receives at least one line.
        if(patternLines.size() == 0)
            throw new ConfigException("ConfigFileHandler.loadFile() - filePattern size is zero");

        applyLoadedLines();
    }

    protected abstract void applyLoadedLines() throws VersionMismatchException;

    @Override
    protected final void saveSettings() throws ConfigException {
        storage = awaitWriteAccess(storage);

        // When the inherited accessGranted flag is false after awaitWriteAccess returns, nothing
        // is written.
        if(!accessGranted)
            throw new ConfigException("ConfigFileHandler.saveSettings() - access denied");

        // Toast needs a thread with a Looper, so the toast is posted to handler whatever thread
        // saveSettings runs on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.before_writing_toast, Toast.LENGTH_SHORT).show();
            }
        });

        // The array starts as all nulls, so fillOutputLines must set every index.
        outputLines = new String[patternLines.size()];
        fillOutputLines();

        try {
            OutputStream outputStream = storage.openOutputStream();
            // This ConfigException is caught below, so a null stream also takes the fallback path.
            if(outputStream == null)
                throw new ConfigException("ConfigFileHandler.saveFile() - outputStream is null");

            // Writes with autoflush and ASCII encoding, which turns non-ASCII characters into '?'.
            PrintStream writer = new PrintStream(outputStream, true, "ASCII");
            for(String line : outputLines) {
                writer.println(line);
            }
            writer.close();
            // PrintStream keeps write errors, such as a full card, to itself until asked.
            if(writer.checkError())
                throw new IOException("ConfigFileHandler.saveFile() - write failed");
        } catch (Exception e) {
            // Fall back to writing the file through the content resolver. Storage that is not a
            // plain file has no fallback, so the failure is reported.
            if(storage.getRawObject() instanceof File) {
                try {
                    ContentResolver contentResolver = context.getContentResolver();
                    File file = (File)storage.getRawObject();
                    MediaSource mediaSource = new MediaSource(contentResolver, file);
                    if(mediaSource.file.exists() && mediaSource.file.isDirectory())
                        throw new IOException("File exists and is a directory.");

                    String[] selectionArgs = {mediaSource.file.getAbsolutePath()};
                    // Removes any media row for this path before inserting a new one with the same
                    // _data value; the new row's URI receives the lines.
                    mediaSource.resolver.delete(mediaSource.filesUri, "_data=?", selectionArgs);
                    ContentValues values = new ContentValues();
                    values.put("_data", mediaSource.file.getAbsolutePath());
                    Uri uri = mediaSource.resolver.insert(mediaSource.filesUri, values);
                    if(uri == null)
                        throw new IOException("Internal error.");

                    OutputStream mediaOutputStream = mediaSource.resolver.openOutputStream(uri);
                    PrintStream writer = new PrintStream(mediaOutputStream);
                    for(String line : outputLines) {
                        writer.println(line);
                    }
                    writer.close();
                    if(writer.checkError())
                        throw new IOException("ConfigFileHandler.saveFile() - write failed");
                } catch (Exception e2) {
                    e2.printStackTrace();
                    throw new ConfigException("ConfigFileHandler.saveFile() - can not save the file");
                }
            } else {
                throw new ConfigException("ConfigFileHandler.saveFile() - can not save the file");
            }
        }
    }

    protected abstract void fillOutputLines();
}
