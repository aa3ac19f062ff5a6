/*
 * Turns appended lines into Flume events by polling. Each doProcess lists the files: the single
 * path if it exists as a file, or else the sorted regular files of the directory. It reads
 * complete lines after each file's stored byte offset until the batch is full, then hands the
 * batch to the channel processor. New offsets go into a scratch map and are copied into positions
 * only after processEventBatch returns, so a batch that fails delivery is read again on the next
 * poll. Positions live only in memory, so a new instance rereads every file from its start.
 */
package com.cloud.flume.source;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.FlumeException;
import org.apache.flume.conf.ConfigurationException;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.source.AbstractPollableSource;

/**
 * Follows one file (option "path") or every file of a directory (option "dir"), new files included:
 * each file is read from its start, then the lines appended to it. One event per line, with the
 * header "file" set to the file's name; at most "batch-size" events per transaction. Positions are
 * kept in memory.
 */
public class FileSource extends AbstractPollableSource {
    private static final String FILE_HEADER = "file";

    private File path;
    private File dir;
    private int batchSize;
    /**
     * Byte offset just after the last delivered line of each file; a file absent from the map is
     * read from offset 0.
     */
    private final Map<File, Long> positions = new HashMap<>();

    @Override
    protected void doConfigure(Context context) throws FlumeException {
        String pathOption = context.getString("path");
        String dirOption = context.getString("dir");
        // Defaults to 100 and caps the events of one poll across all files, not per file.
        batchSize = context.getInteger("batch-size", 100);
        // "dir" wins when both options are given. A missing directory fails at configure, while a
        // missing path only yields no files at poll time.
        if (dirOption != null) {
            dir = new File(dirOption);
            if (!dir.isDirectory()) {
                throw new ConfigurationException("Not a directory: " + dirOption);
            }
        } else if (pathOption != null) {
            path = new File(pathOption);
        } else {
            throw new ConfigurationException("FileSource needs \"path\" or \"dir\". ");
        }
    }

    @Override
    protected void doStart() throws FlumeException {
    }

    @Override
    protected void doStop() throws FlumeException {
    }

    @Override
    protected Status doProcess() throws EventDeliveryException {
        List<Event> events = new ArrayList<>();
        Map<File, Long> read = new HashMap<>();
        for (File file : files()) {
            // Once the batch is full, no further files are opened; the remaining files wait for a
            // later poll.
            if (events.size() >= batchSize) {
                break;
            }
            try {
                // When readLines adds nothing it returns the file's old offset, so storing that
                // value changes nothing.
                read.put(file, readLines(file, events));
            } catch (IOException e) {
                // An I/O error abandons the whole poll, including lines already read from earlier
                // files; their offsets are not saved, so those lines are read again.
                throw new EventDeliveryException("Failed to read " + file, e);
            }
        }
        if (events.isEmpty()) {
            return Status.BACKOFF;
        }
        // If processEventBatch throws, the putAll below is skipped and the same lines are read
        // again on the next poll.
        getChannelProcessor().processEventBatch(events);
        positions.putAll(read);
        return Status.READY;
    }

    private List<File> files() {
        if (path != null) {
            // A path that does not exist yet, or that is a directory, gives no files, and the poll
            // backs off until a file appears.
            return path.isFile() ? Collections.singletonList(path) : Collections.<File>emptyList();
        }
        // listFiles returns null on an I/O error, and that case is treated as an empty directory.
        File[] files = dir.listFiles();
        List<File> result = new ArrayList<>();
        if (files != null) {
            // Sorting gives a stable order, so the same files fill the batch first on every poll.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    /**
     * Adds the complete lines after the file's position, up to the batch size, and returns the
     * position after them.
     */
    private long readLines(File file, List<Event> events) throws IOException {
        Long position = positions.get(file);
        long offset = position == null ? 0L : position;
        try (FileInputStream fis = new FileInputStream(file)) {
            // Moving the channel's position also moves the stream, so reading starts right after
            // the last saved line.
            fis.getChannel().position(offset);
            InputStream in = new BufferedInputStream(fis);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            // The batch size is checked before each read, so reading stops with the rest of the
            // file unread and the offset at the last full line.
            while (events.size() < batchSize && (b = in.read()) != -1) {
                // Bytes of an unterminated last line stay in the buffer and are dropped when the
                // stream closes, and the offset does not pass them. The whole line is reread once
                // its newline arrives, so "part" followed by "ial\n" gives "partial".
                if (b != '\n') {
                    line.write(b);
                    continue;
                }
                // Counts bytes, not chars, so offsets stay right for multi-byte UTF-8: "é\n"
                // advances the offset by 3.
                offset += line.size() + 1;
                String body = new String(line.toByteArray(), StandardCharsets.UTF_8);
                // Strips the CR of a CRLF ending; the CR was still counted in the offset above.
                if (body.endsWith("\r")) {
                    body = body.substring(0, body.length() - 1);
                }
                Map<String, String> headers = new HashMap<>();
                headers.put(FILE_HEADER, file.getName());
                events.add(EventBuilder.withBody(body, StandardCharsets.UTF_8, headers));
                line.reset();
            }
        }
        return offset;
    }
}
