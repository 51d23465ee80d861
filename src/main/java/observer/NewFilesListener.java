package observer;

import java.util.ArrayList;

/**
 * Is told the paths of the new files a MediaStoreObserver found in its folder.
 */
public interface NewFilesListener {
    void onNewFiles(ArrayList<String> pathList);
}
