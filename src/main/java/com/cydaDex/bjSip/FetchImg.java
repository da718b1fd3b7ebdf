package com.cydaDex.bjSip;

import java.io.File;

/**
 * Lists MainFragment.path into MainFragment.directory and MainFragment.files.
 */
public class FetchImg {

    /** files is null when the folder does not exist or cannot be read. */
    public void getImg() {
        MainFragment.directory = new File(MainFragment.path);
        MainFragment.files = MainFragment.directory.listFiles();
    }
}
