package fallback;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import java.io.IOException;

/**
 * Extracts a subtitle file whose format no parser supports: it declares one text track of unknown
 * type (the original MIME type kept as its codecs) and skips the data, so playback goes on
 * without those subtitles.
 */
public final class UnsupportedFormatExtractor implements Extractor {
  private final Format format;

  public UnsupportedFormatExtractor(Format format) {
    this.format = format;
  }

  @Override
  public boolean sniff(ExtractorInput input) {
    return true;
  }

  @Override
  public void init(ExtractorOutput output) {
    output.track(0, C.TRACK_TYPE_TEXT).format(format.buildUpon()
        .setSampleMimeType(MimeTypes.TEXT_UNKNOWN).setCodecs(format.sampleMimeType).build());
    output.endTracks();
    output.seekMap(new SeekMap.Unseekable(C.TIME_UNSET));
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
    return input.skip(Integer.MAX_VALUE) == C.RESULT_END_OF_INPUT ? RESULT_END_OF_INPUT : RESULT_CONTINUE;
  }

  @Override
  public void seek(long position, long timeUs) {}

  @Override
  public void release() {}
}
