package com.renvovia.nightshiftcare.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Reports the media bundles that a release names in the game folder, read only. */
public final class MediaStore {
    private final Path root;

    public MediaStore(Path root) throws IOException {
        this.root = SafeFiles.root(root);
    }

    /** present means the path exists; intact means it is a regular file of the manifest's size and hash. */
    public record Bundle(String path, long bytes, boolean present, boolean intact) {}

    public List<Bundle> inspect(List<CareManifest.Managed> media) throws IOException {
        List<Bundle> bundles = new ArrayList<>();
        for (CareManifest.Managed bundle : media) {
            Path file = SafeFiles.resolve(root, bundle.path());
            bundles.add(new Bundle(bundle.path(), bundle.size(), Files.exists(file, LinkOption.NOFOLLOW_LINKS),
                    SafeFiles.matches(file, bundle.sha256(), bundle.size())));
        }
        return List.copyOf(bundles);
    }
}
