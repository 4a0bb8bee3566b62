package com.meltanor.xfilea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.ftp.FileEntry;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {
    @Test
    public void plainLoginListsTheRoot() throws Exception {
        serve("notes.txt", "hello");
        serve("music/a.mp3", "abc");
        settings("user", "user123").commit();
        FtpActivity ftp = login().get();
        List<String> names = new ArrayList<>();
        for (FileEntry entry : ftp.items) {
            names.add(entry.name);
        }
        assertTrue(names.toString(), names.contains("notes.txt"));
        assertTrue(names.toString(), names.contains("music"));
        assertEquals("/", ftp.session.currentDir);
    }
}
