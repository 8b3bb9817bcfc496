package br.com.zaltania.stubs.device;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for the device's hard links (android.system.Os.link): Robolectric's libcore Linux does
 * nothing there, so the link is made on this machine's file system, with the errno a device gives.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxLink extends ShadowLinux {
    @Implementation
    protected void link(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createLink(Path.of(newPath), Path.of(oldPath));
        } catch (FileAlreadyExistsException exists) {
            throw new ErrnoException("link", OsConstants.EEXIST);
        } catch (NoSuchFileException missing) {
            throw new ErrnoException("link", OsConstants.ENOENT);
        } catch (IOException | UnsupportedOperationException failed) {
            throw new ErrnoException("link", OsConstants.EXDEV);
        }
    }
}
