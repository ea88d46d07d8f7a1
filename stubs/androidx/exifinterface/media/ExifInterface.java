// Stand-in for androidx.exifinterface, which can't be had here (Google's Maven is not reachable):
// it hands on to the framework's android.media.ExifInterface, reading the descriptor as a stream.
package androidx.exifinterface.media;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class ExifInterface extends android.media.ExifInterface {
    public ExifInterface(FileDescriptor fileDescriptor) throws IOException {
        super(new FileInputStream(fileDescriptor));
    }
}
