// Stand-in for androidx.exifinterface, which can't be had here (Google's Maven is not reachable):
// it hands on to the framework's android.media.ExifInterface.
package androidx.exifinterface.media;

import java.io.FileDescriptor;
import java.io.IOException;

public class ExifInterface extends android.media.ExifInterface {
    public ExifInterface(FileDescriptor fileDescriptor) throws IOException {
        super(fileDescriptor);
    }
}
