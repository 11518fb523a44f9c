/*
 * Reads the local registrations below the directory given as the only argument and keeps the drop
 * boxes of those not marked out of use. A DropBoxManagerImpl subclass reports those boxes as in
 * use. For each drop location in use, it lists the plain files of the resolved directory in name
 * order with their modification times. The manager matches semaphore files among them, and each
 * match is printed with its bundle. The map built first is shared: it supplies both the boxes in
 * use and the local id stamped on each dropped file.
 */
package gov.rallaren.nest.examples;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import gov.rallaren.nest.spade.registry.Bundle;
import gov.rallaren.nest.spade.registry.DatedFile;
import gov.rallaren.nest.spade.registry.DropBox;
import gov.rallaren.nest.spade.registry.DropBoxManagerImpl;
import gov.rallaren.nest.spade.registry.DropLocation;
import gov.rallaren.nest.spade.registry.DroppedFile;
import gov.rallaren.nest.spade.registry.LocalRegistration;

/**
 * SpadeExample registrations: reads the local registrations below the directory, scans each drop
 * location in use, and prints the dropped files found there with their bundles.
 */
public class SpadeExample {

	public static void main(final String[] args) {
		if (1 > args.length) {
			System.err.println("usage: SpadeExample registrations");
			System.exit(2);
		}
		final File registrations = new File(args[0]);
		final Map<DropBox, String> inUse = new LinkedHashMap<>();
		for (LocalRegistration registration : LocalRegistration.readLocalFromTree(registrations, registrations)) {
			System.out.println("registration " + registration.getLocalId() + ": " + registration.getDropBox());
			// isInUse gives a Boolean that may be null; only an explicit FALSE excludes a
			// registration, so an unset flag counts as in use.
			if (!Boolean.FALSE.equals(registration.isInUse())) {
				// A drop box named by several registrations keeps the local id of the last one
				// read.
				inUse.put(registration.getDropBox(), registration.getLocalId());
			}
		}
		final Lock lock = new ReentrantLock();
		final DropBoxManagerImpl manager = new DropBoxManagerImpl() {

			@Override
			public Lock getScanLock() {
				return lock;
			}

			@Override
			protected DroppedFile createDroppedFile(final DropBox dropBox, final DatedFile datedFile) {
				return new DroppedFile(dropBox, datedFile, inUse.get(dropBox));
			}

			@Override
			protected Collection<DropBox> getDropBoxesInUse() {
				return inUse.keySet();
			}
		};
		for (DropLocation location : manager.getLocationsInUse()) {
			final File directory = new File(location.getResolvedDirectory());
			final List<DatedFile> files = new ArrayList<>();
			// listFiles returns null when the directory is missing or unreadable, which leaves the
			// list empty; sorting File objects orders them by path name.
			final File[] listed = directory.listFiles(File::isFile);
			if (null != listed) {
				Arrays.sort(listed);
				for (File file : listed) {
					files.add(new DatedFile(file.getName(), file.lastModified()));
				}
			}
			System.out.println("scanned " + location + ": " + files.size() + " files");
			for (DroppedFile dropped : manager.matchSemaphoreFiles(files, location.getHost(), location.getResolvedDirectory())) {
				// getBundle may return null, which is printed as none.
				final Bundle bundle = dropped.getBundle(directory, registrations);
				System.out.println("dropped " + dropped.getSemaphoreLocation() + " for " + dropped.getLocalId() + ": bundle "
						+ (null == bundle ? "none" : bundle.getName() + " at " + bundle.getLocation()));
			}
		}
	}
}
