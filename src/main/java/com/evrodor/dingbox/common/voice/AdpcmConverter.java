package com.evrodor.dingbox.common.voice;

import com.evrodor.dingbox.data.bean.BoxAudio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Turns the recorded voices (16-bit little-endian PCM) into IMA-ADPCM files for the box; the
 * returned entries point at the converted files.
 */
public class AdpcmConverter {

    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
            73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
            449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878,
            2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845,
            8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086,
            29794, 32767};

    public Observable<List<BoxAudio>> convert(final List<BoxAudio> audios) {
        return Observable.fromCallable(new Callable<List<BoxAudio>>() {
            @Override
            public List<BoxAudio> call() throws Exception {
                List<BoxAudio> converted = new ArrayList<>();
                for (BoxAudio audio : audios) {
                    File pcm = new File(audio.getFilePath());
                    File out = new File(pcm.getParentFile(), audio.getIndex() + ".adpcm");
                    encodeFile(pcm, out);
                    BoxAudio result = new BoxAudio();
                    result.setIndex(audio.getIndex());
                    result.setFilePath(out.getAbsolutePath());
                    converted.add(result);
                }
                return converted;
            }
        }).subscribeOn(Schedulers.io());
    }

    private static void encodeFile(File pcm, File out) throws IOException {
        byte[] data = readAll(pcm);
        OutputStream os = new FileOutputStream(out);
        try {
            os.write(encode(data));
        } finally {
            os.close();
        }
    }

    static byte[] encode(byte[] pcm) {
        int samples = pcm.length / 2;
        byte[] out = new byte[(samples + 1) / 2];
        int predicted = 0;
        int index = 0;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            int step = STEP_TABLE[index];
            int diff = sample - predicted;
            int code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            int delta = step >> 3;
            if (diff >= step) {
                code |= 4;
                diff -= step;
                delta += step;
            }
            if (diff >= step >> 1) {
                code |= 2;
                diff -= step >> 1;
                delta += step >> 1;
            }
            if (diff >= step >> 2) {
                code |= 1;
                delta += step >> 2;
            }
            predicted += (code & 8) != 0 ? -delta : delta;
            predicted = Math.max(-32768, Math.min(32767, predicted));
            index = Math.max(0, Math.min(88, index + INDEX_TABLE[code]));
            if ((i & 1) == 0) {
                out[i / 2] = (byte) code;
            } else {
                out[i / 2] |= (byte) (code << 4);
            }
        }
        return out;
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }
}
