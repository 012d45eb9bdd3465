/*
 * Builds camera folders on disk for tests. camera() makes a new temporary root, points the
 * mpclient.devices system property at it and fills one camera folder with a password file and the
 * sample config. zmv() writes recording files into such folders. The property is global, so each
 * call to camera() replaces the root for everything that reads it.
 */
package com.melbetec.ipcui;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Camera folders for the camera stand-in, made in a new temporary root for each test. */
final class Cameras {
	private Cameras() {
	}

	/** A new root as mpclient.devices, holding camera ID with its password and the sample config. */
	static File camera(String id, String password) throws IOException {
		File root = Files.createTempDirectory("cameras").toFile();
		System.setProperty("mpclient.devices", root.getPath());
		File cam = new File(root, id);
		cam.mkdirs();
		Files.write(new File(cam, "password").toPath(), (password + "\n").getBytes());
		Files.copy(new File("stubs/devices/ABC123456/config").toPath(), new File(cam, "config").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		return cam;
	}

	/** Writes a .zmv of the given frames (pattern shifted per frame), each followed by one audio record. */
	static void zmv(File file, int width, int height, int frames) throws IOException {
		file.getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			for (int n = 0; n < frames; n++) {
				int size = width * height * 3 / 2;
				// A video record is four little-endian ints (1, the bytes after the second int,
				// width, height) followed by the picture. For 16x16 that is 384 picture bytes and
				// 400 in all.
				ByteBuffer video = ByteBuffer.allocate(16 + size).order(ByteOrder.LITTLE_ENDIAN);
				video.putInt(1).putInt(8 + size).putInt(width).putInt(height);
				for (int i = 0; i < size; i++) {
					// Bytes count upward from n * 8, so each frame differs from the one before.
					video.put((byte) (i + n * 8));
				}
				out.write(video.array());
				// The audio record is the ints 2 and 640 then 640 zero bytes, 648 in all, so a
				// 16x16 frame pair takes 1048 bytes.
				ByteBuffer audio = ByteBuffer.allocate(8 + 640).order(ByteOrder.LITTLE_ENDIAN);
				audio.putInt(2).putInt(640);
				out.write(audio.array());
			}
		}
	}
}
