/*
 * Lists the children of one folder in an Android document tree through the content resolver, and
 * opens child documents as read-only seekable channels. The listing is held in a NameListing that
 * list() fills. Names are looked up through that listing, and invalidate() makes it query the
 * provider again. folder() builds a new instance for a subfolder from the same resolver and tree
 * URI, using the child's document identifier and a longer label. open() lists again and retries
 * once when the entry is missing or its descriptor cannot be opened.
 */
package com.normerel.zalsalix.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import com.normerel.zalsalix.launcher.NameListing;
import com.dorvarex.w3prep.FolderAccess;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder reached through an Android document tree URI. Its children are listed by document
 * identifier, and the listing is kept until it is invalidated.
 */
final class DocumentTreeAccess implements FolderAccess {

	private static final String TAG = "DocumentTree";

	/**
	 * The columns a provider must return to list the children of a folder.
	 */
	private static final String[] COLUMNS = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
			DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
			DocumentsContract.Document.COLUMN_SIZE };

	private final ContentResolver resolver;
	private final Uri tree;
	/**
	 * Document identifier of this folder inside the tree; list() asks the provider for its
	 * children.
	 */
	private final String documentId;
	/**
	 * Used in messages and returned by describe(); a subfolder's label is its parent's label plus
	 * '/' plus the child name.
	 */
	private final String label;
	private final NameListing<Entry> listing;

	/**
	 * One child of a listed folder, with the document identifier it opens by.
	 */
	static final class Entry {
		final Child child;
		/**
		 * Combined with the tree URI in openDescriptor() and folder() to reach this child.
		 */
		final String id;

		public Entry(final Child child, final String id) {
			this.child = child;
			this.id = id;
		}
	}

	private DocumentTreeAccess(final ContentResolver resolver, final Uri tree, final String documentId,
			final String label) {
		this.resolver = resolver;
		this.tree = tree;
		this.documentId = documentId;
		this.label = label;
		// The listing takes its entries from list() and names them through entryName; its warnings
		// are logged under this folder's label.
		this.listing = new NameListing<>(this::list, DocumentTreeAccess::entryName, message -> warn(label, message));
	}

	private static String entryName(final Entry entry) {
		return entry.child.getName();
	}

	private static void warn(final String subject, final String message) {
		Log.w(TAG, subject + ": " + message);
	}

	private List<Entry> list() throws IOException {
		// The query asks for the columns in COLUMNS, so cursor indexes 0 to 3 are the identifier,
		// display name, MIME type and size.
		final Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(this.tree, this.documentId);
		final List<Entry> entries = new ArrayList<>();
		try (Cursor cursor = this.resolver.query(children, COLUMNS, null, null, null)) {
			// A null cursor means the provider gave no answer, which is reported as an IOException
			// instead of an empty folder.
			if (cursor == null) {
				throw new IOException("The provider cannot list " + this.label);
			}
			while (cursor.moveToNext()) {
				final String id = cursor.getString(0);
				final String name = cursor.getString(1);
				// Rows without an identifier or a name cannot be looked up or opened, so they are
				// left out.
				if (id == null || name == null) {
					continue;
				}
				final boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2));
				// Folders and rows with a null size get 0; a row whose MIME type is MIME_TYPE_DIR
				// becomes Child(name, true, 0) whatever its size column holds.
				final long size = (isDirectory || cursor.isNull(3)) ? 0L : cursor.getLong(3);
				entries.add(new Entry(new Child(name, isDirectory, size), id));
			}
		} catch (final SecurityException e) {
			// A lost permission on the tree reaches callers as the same IOException type as other
			// listing failures.
			throw new IOException("No access to " + this.label, e);
		}
		return entries;
	}

	public static DocumentTreeAccess of(final Context context, final Uri tree) {
		// The root folder is the tree's own document, and its label is the whole tree URI string.
		return new DocumentTreeAccess(context.getContentResolver(), tree,
				DocumentsContract.getTreeDocumentId(tree), tree.toString());
	}

	/**
	 * Returns null instead of throwing when the document is gone or its URI is rejected, so that
	 * open() can list again and retry.
	 */
	private ParcelFileDescriptor openDescriptor(final Entry entry) {
		try {
			final Uri uri = DocumentsContract.buildDocumentUriUsingTree(this.tree, entry.id);
			return this.resolver.openFileDescriptor(uri, "r");
		} catch (final FileNotFoundException | IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public Child child(final String name) throws IOException {
		// Any child matches, whether it is a file or a folder.
		final Entry entry = this.listing.find(name, candidate -> true);
		return entry == null ? null : entry.child;
	}

	@Override
	public List<Child> children() throws IOException {
		final List<Entry> entries = this.listing.entries();
		final List<Child> children = new ArrayList<>(entries.size());
		for (final Entry entry : entries) {
			children.add(entry.child);
		}
		return children;
	}

	@Override
	public String describe() {
		return this.label;
	}

	@Override
	public FolderAccess folder(final String name) throws IOException {
		// Only folders match, so a file with the same name makes this throw.
		final Entry entry = this.listing.find(name, candidate -> candidate.child.isFolder());
		if (entry == null) {
			throw new IOException("No folder " + name + " in " + this.label);
		}
		return new DocumentTreeAccess(this.resolver, this.tree, entry.id, this.label + "/" + entry.child.getName());
	}

	/**
	 * Tells whether this folder holds war3.mpq as a file, without throwing.
	 */
	public boolean holdsOldGame() {
		try {
			// A failure to list the folder counts as the game not being there.
			final Child mpq = child("war3.mpq");
			return mpq != null && !mpq.isFolder();
		} catch (final IOException e) {
			return false;
		}
	}

	/**
	 * Forgets the listing, so that the next one reaches the provider again.
	 */
	public void invalidate() {
		this.listing.invalidate();
	}

	@Override
	public SeekableByteChannel open(final String name) throws IOException {
		// Only files match; a missing entry and a descriptor that cannot be opened both lead to
		// the retry below.
		final Entry entry = this.listing.find(name, candidate -> !candidate.child.isFolder());
		ParcelFileDescriptor descriptor = entry == null ? null : openDescriptor(entry);
		if (descriptor == null) {
			// The listing may be stale: list the folder again and retry once.
			this.listing.invalidate();
			final Entry retry = this.listing.find(name, candidate -> !candidate.child.isFolder());
			if (retry == null) {
				throw new IOException("No file " + name + " in " + this.label);
			}
			descriptor = openDescriptor(retry);
			if (descriptor == null) {
				throw new IOException("The provider cannot open " + name);
			}
		}
		try {
			// Until the Channel exists nothing owns the descriptor, so it is closed here if
			// building the channel fails.
			return new Channel(descriptor, new FileInputStream(descriptor.getFileDescriptor()).getChannel());
		} catch (final RuntimeException e) {
			descriptor.close();
			throw e;
		}
	}

	@Override
	public Path toPath() {
		// A document in a tree has no filesystem path.
		return null;
	}

	/**
	 * A read-only view of a document. Closing it closes the provider's descriptor behind it, which a
	 * plain channel does not do.
	 */
	private static final class Channel implements SeekableByteChannel {

		/**
		 * Owned by this channel and closed only in close().
		 */
		private final ParcelFileDescriptor descriptor;
		private final FileChannel channel;

		public Channel(final ParcelFileDescriptor descriptor, final FileChannel channel) {
			this.descriptor = descriptor;
			this.channel = channel;
		}

		@Override
		public void close() throws IOException {
			// The finally block closes the descriptor even when closing the channel throws.
			try {
				this.channel.close();
			} finally {
				this.descriptor.close();
			}
		}

		@Override
		public boolean isOpen() {
			return this.channel.isOpen();
		}

		@Override
		public long position() throws IOException {
			return this.channel.position();
		}

		@Override
		public int read(final ByteBuffer destination) throws IOException {
			return this.channel.read(destination);
		}

		@Override
		public long size() throws IOException {
			return this.channel.size();
		}

		@Override
		public SeekableByteChannel truncate(final long to) {
			// The descriptor was opened in mode "r", so truncate and write are refused.
			throw new NonWritableChannelException();
		}

		@Override
		public int write(final ByteBuffer source) {
			throw new NonWritableChannelException();
		}

		@Override
		public SeekableByteChannel position(final long reposition) throws IOException {
			this.channel.position(reposition);
			// Returns this wrapper and not the inner channel, so a caller that chains calls still
			// closes the descriptor.
			return this;
		}
	}
}
