package net.zalsalix.lan.host;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoadingTask;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * The kind selects the owner type: 0 means a LanHost, and any other value means an
 * AssetLoadingTask.
 */
public final class HostCallable implements Callable {
    public final byte kind;
    public final Object owner;

    public HostCallable(final Object obj, final byte kind) {
        this.kind = kind;
        this.owner = obj;
    }

    @Override
    public final Object call() {
        final byte kind = this.kind;
        final Object owner = this.owner;
        switch (kind) {
            case 0: {
                final LanHost lanHost = (LanHost) owner;
                // This is true only in host states 1 or 2, and only if some connected participant
                // other than the owner has role 0 and state 0 or 2.
                if (lanHost.state == 2 || lanHost.state == 1) {
                    for (final LanHost.Participant participant : (Collection<LanHost.Participant>) lanHost.participants.values()) {
                        if (participant.conn != null && participant.id != lanHost.ownerId) {
                            if (participant.role == 0 && (participant.state == 0 || participant.state == 2)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
                return false;
            }
            default: {
                final AssetLoadingTask assetLoadingTask = (AssetLoadingTask) owner;
                // A cancelled task does nothing. This branch always returns null.
                if (!assetLoadingTask.cancel) {
                    final AsynchronousAssetLoader asynchronousAssetLoader = (AsynchronousAssetLoader) assetLoadingTask.loader;
                    final AssetDescriptor assetDesc = assetLoadingTask.assetDesc;
                    // The first pass resolves dependencies. If there are any, they are
                    // deduplicated and injected under this file name. loadAsync then waits until
                    // dependenciesLoaded is set. With no dependencies, loading starts at once.
                    if (!assetLoadingTask.dependenciesLoaded) {
                        assetLoadingTask.dependencies = asynchronousAssetLoader.getDependencies(assetDesc.fileName, AssetLoadingTask.resolve(assetLoadingTask.loader, assetDesc), assetDesc.params);
                        if (assetLoadingTask.dependencies != null) {
                            AssetLoadingTask.removeDuplicates(assetLoadingTask.dependencies);
                            assetLoadingTask.manager.injectDependencies(assetLoadingTask.dependencies, assetDesc.fileName);
                        }
                        else {
                            asynchronousAssetLoader.loadAsync(assetLoadingTask.manager, assetDesc.fileName, AssetLoadingTask.resolve(assetLoadingTask.loader, assetDesc), assetDesc.params);
                            assetLoadingTask.asyncDone = true;
                        }
                    }
                    else {
                        asynchronousAssetLoader.loadAsync(assetLoadingTask.manager, assetDesc.fileName, AssetLoadingTask.resolve(assetLoadingTask.loader, assetDesc), assetDesc.params);
                        assetLoadingTask.asyncDone = true;
                    }
                }
                return null;
            }
        }
    }
}
