/*
 * Runs one image-layer editing session for the current owner: a picked source image, user-drawn
 * selection boxes, an upload of a red-boxed copy, and an editor of movable layers built from the
 * server reply. Boxes and layer positions use a 0–1000 space on each axis, scaled to pixels only
 * when drawing. Per-owner files (state.json, response.json, source.image, boxed.jpg,
 * edited-composite.png) sit in a directory named by the owner hash, so restore() can rebuild the
 * session after a restart. Slow work goes through images.run, whose second callback receives what
 * the first returns and updates the fields. Every edit path calls saveLayout() and then refresh()
 * or refreshControls().
 */
package com.rallefen.android.validation;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ImageLayers {
	final ImageStudio images;
	/**
	 * User selections in 0–1000 coordinates relative to the source image; boxed() divides by 1000
	 * and multiplies by the bitmap size.
	 */
	final ArrayList<RectF> boxes = new ArrayList<>();
	ImageAssets.Reference source;
	Bitmap sourcePreview;
	/**
	 * Pixel dimensions from a bounds-only decode, kept in state.json so a restored session has
	 * them without decoding again.
	 */
	int sourceWidth;
	int sourceHeight;
	ImageLayerCanvas canvas;
	/**
	 * Gates submit(); set only by confirm() and cleared by reselect(), a new import or clear().
	 */
	boolean confirmed;
	/**
	 * Makes restore() run at most once per session; clear() resets it, and a failed background
	 * restore resets it too.
	 */
	boolean restored;
	/**
	 * Sent as the "size" field of the layer request; "auto" is the default after clear() or when
	 * state.json omits it.
	 */
	String size = "auto";
	Editor editor;
	/**
	 * The inner "response" object of the server reply, whether it came from submit() or from
	 * response.json.
	 */
	JSONObject response;

	public ImageLayers(ImageStudio images) {
		this.images = images;
	}

	public final File directory() {
		return directory(images.owner);
	}

	/**
	 * Builds the folder name from the SHA-256 of the UTF-8 owner as 64 lowercase hex digits, two
	 * per byte (byte 0x0a gives "0a"), so any owner string maps to a fixed-length name. Any
	 * failure becomes an IllegalStateException.
	 */
	public final File directory(String owner) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256")
				.digest(owner.getBytes(StandardCharsets.UTF_8));
			StringBuilder name = new StringBuilder();
			for (byte value : hash) name.append(String.format(Locale.ROOT, "%02x", value));
			File directory = new File(images.activity.getFilesDir(), "image-layers/" + name);
			directory.mkdirs();
			return directory;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Serialises state() on the calling thread and hands only the file write to the worker, so
	 * later edits cannot change a snapshot already queued. Write errors are dropped. Nothing is
	 * saved when there is no owner or the studio is closed.
	 */
	public final void saveLayout() {
		if (images.owner.isEmpty() || images.closed) return;
		try {
			File destination = new File(directory(), "state.json");
			JSONObject state = state();
			images.flow.worker.execute(() -> {
				try {
					write(destination, state);
			} catch (Exception ignored) {
			}
			});
		} catch (Exception ignored) {
		}
	}

	/**
	 * Records the selection, the source metadata and, once an editor exists, each layer's src, box
	 * and visibility in current list order; the image bytes stay in their own files.
	 */
	public final JSONObject state() throws JSONException {
		JSONObject value = new JSONObject()
			.put("size", size)
			.put("confirmed", confirmed);
		JSONArray selectedBoxes = new JSONArray();
		for (RectF box : boxes) selectedBoxes.put(array(box));
		value.put("boxes", selectedBoxes);
		if (source != null) value.put("source", new JSONObject()
			.put("name", source.name)
			.put("mime", source.mime)
			.put("width", sourceWidth)
			.put("height", sourceHeight));
		if (editor != null) {
			JSONArray layers = new JSONArray();
			for (Layer layer : editor.layers) layers.put(new JSONObject()
				.put("src", layer.src)
				.put("box", array(layer.box))
				.put("visible", layer.visible));
			value.put("layout", layers);
		}
		return value;
	}

	public final void clear() {
		source = null;
		sourcePreview = null;
		sourceWidth = sourceHeight = 0;
		boxes.clear();
		restored = confirmed = false;
		editor = null;
		canvas = null;
		response = null;
		size = "auto";
	}

	/**
	 * Skips when already restored, while another job is loading, or without an owner.
	 */
	public final void restore() {
		if (restored || images.loading || images.owner.isEmpty()) return;
		File directory = directory();
		// Set before the async work so a second call cannot start a duplicate restore; if neither
		// file exists the flag stays set and there is nothing to load.
		restored = true;
		if (!new File(directory, "state.json").isFile() && !new File(directory, "response.json")
			.isFile()) return;
		images.run("正在恢复图片编辑…", () -> {
			try {
				// A missing state.json becomes an empty object, so the callback falls back to size
				// "auto", unconfirmed and no boxes.
				JSONObject state = new File(directory, "state.json").isFile()
					? new JSONObject(new String(
						Files.readAllBytes(new File(directory, "state.json").toPath()),
						StandardCharsets.UTF_8))
					: new JSONObject();
				JSONObject response = new File(directory, "response.json").isFile()
					? new JSONObject(new String(
						Files.readAllBytes(new File(directory, "response.json").toPath()),
						StandardCharsets.UTF_8))
					: null;
				File sourceFile = new File(directory, "source.image");
				Bitmap preview = sourceFile.isFile() ? ImageAssets.decode(
					Files.readAllBytes(sourceFile.toPath()), 1024) : null;
				// Decoding fetches every layer image through the asset reader, which is why it
				// happens here in the work step and not in the callback.
				Editor restoredEditor = response == null ? null : decode(response.getJSONObject(
					"response"));
				return new Object[]{state, response, preview, restoredEditor};
			} catch (Exception failure) {
				// Allow a later attempt to restore again.
				restored = false;
				throw failure;
			}
		}, prepared -> {
			Object[] values = (Object[]) prepared;
			JSONObject state = (JSONObject) values[0];
			JSONObject response = (JSONObject) values[1];
			sourcePreview = (Bitmap) values[2];
			editor = (Editor) values[3];
			size = state.optString("size", "auto");
			confirmed = state.optBoolean("confirmed");
			boxes.clear();
			JSONArray restoredBoxes = state.optJSONArray("boxes");
			if (restoredBoxes != null) for (int index = 0; index < restoredBoxes.length(); ++index)
				boxes.add(box(restoredBoxes.getJSONArray(index)));
			JSONObject sourceValue = state.optJSONObject("source");
			File sourceFile = new File(directory, "source.image");
			// The source comes back only when both its metadata and source.image exist; the byte
			// length is taken from the file.
			if (sourceValue != null && sourceFile.isFile()) {
				source = new ImageAssets.Reference(
					sourceFile,
					sourceValue.optString("name", "图片"),
					sourceValue.optString("mime", "image/jpeg"),
					sourceFile.length());
				sourceWidth = sourceValue.optInt("width");
				sourceHeight = sourceValue.optInt("height");
			}
			JSONArray layout = state.optJSONArray("layout");
			// Saved layout is matched by position and kept only when src matches, so a layout from
			// another reply leaves the decoded boxes as they are. With 3 saved entries and 5
			// layers, only the first 3 are compared.
			if (editor != null && layout != null) for (
					int index = 0;
					index < Math.min(layout.length(), editor.layers.size());
					++index) {
				JSONObject value = layout.getJSONObject(index);
				Layer layer = editor.layers.get(index);
				if (value.optString("src").equals(layer.src)) {
					layer.box = box(value.getJSONArray("box"));
					layer.visible = value.optBoolean("visible", true);
				}
			}
			this.response = response == null ? null : response.getJSONObject("response");
			// A stored reply carrying the pending task's requestId means that job already
			// finished, so the pending task is dropped and persisted.
			if (response != null && images.task != null && response.optString("requestId")
				.equals(images.task.optString("requestId"))) {
				images.task = null;
				images.persist();
			}
			images.status = "";
			refresh();
		});
	}

	public final void pick() {
		if (!editable()) return;
		images.activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
			.addCategory(Intent.CATEGORY_OPENABLE)
			.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp",
			"image/gif"}), 2107);
	}

	public final void pickZip() {
		// Needs a decoded editor; the chosen document later arrives in exportZip().
		if (!images.editable() || editor == null) return;
		images.activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
			.addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
			.putExtra(Intent.EXTRA_TITLE, "AOE-Layer-Assets.zip"), 2108);
	}

	public final void importResult(Intent data) {
		if (data == null || data.getData() == null || !editable()) return;
		Uri uri = data.getData();
		File directory = directory();
		images.run("正在读取待编辑图片…", () -> {
			ImageAssets.Reference local;
			try {
				// Read failures are returned, not thrown, so the callback shows the size and
				// format message.
				local = images.assets.reference(uri, 30 * 1024 * 1024, true);
			} catch (Exception failure) {
				return failure;
			}
			try {
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(local.file.getPath(), bounds);
				int width = bounds.outWidth;
				int height = bounds.outHeight;
				// A file BitmapFactory cannot read reports -1 bounds and fails the 512 minimum.
				// For example, 800x7000 is rejected because its height exceeds 6000.
				float ratio = (float) width / (float) height;
				if (width < 512 || height < 512 || width > 6000 || height > 6000 ||
					ratio < .0625F || ratio > 16F) throw new IOException("layer input dimensions");
				File sourceFile = new File(directory, "source.image");
				// The source is copied under a fixed name, replacing any earlier one; the
				// temporary local copy is deleted in the finally block whether or not the checks
				// pass.
				Files.copy(local.file.toPath(),
					sourceFile.toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				Bitmap preview = ImageAssets.decode(Files.readAllBytes(sourceFile.toPath()), 1024);
				return new Object[]{new ImageAssets.Reference(sourceFile,
					local.name,
					local.mime,
					sourceFile.length()),
					preview,
					bounds.outWidth,
					bounds.outHeight};
			} catch (Exception failure) {
				return failure;
			} catch (OutOfMemoryError ignored) {
				// Running out of memory is turned into an ordinary failure so the callback handles
				// it like any other error.
				return new IOException("input memory");
			} finally {
				local.file.delete();
			}
		}, value -> {
			if (value instanceof Exception) {
				images.status("请选择不超过 30 MB、边长 512–6000 px 的 JPG、PNG、WEBP 或 GIF 图片。");
				return;
			}
			Object[] values = (Object[]) value;
			source = (ImageAssets.Reference) values[0];
			sourcePreview = (Bitmap) values[1];
			sourceWidth = (Integer) values[2];
			sourceHeight = (Integer) values[3];
			// A new source invalidates the old selection, layers and stored reply. Setting
			// restored stops a later restore() from bringing back the previous session.
			boxes.clear();
			confirmed = false;
			editor = null;
			response = null;
			restored = true;
			new File(directory, "response.json").delete();
			images.status = "上传完成，请在图片上拖动框选目标。";
			saveLayout();
			refresh();
		});
	}

	public final void reselect() {
		if (!editable()) return;
		boxes.clear();
		confirmed = false;
		saveLayout();
		images.status = "选区已清空，可连续框选多个区域。";
		refreshControls();
	}

	public final void confirm() {
		// Needs at least one box; without it there is nothing to confirm.
		if (!images.editable() || boxes.isEmpty()) return;
		confirmed = true;
		saveLayout();
		images.status = "选区已确认。点击开始分层后才会发送图片。";
		refreshControls();
	}

	public final void submit() {
		if (images.loading) return;
		// A pending job is resumed, never resubmitted, so one request is not sent twice.
		if (images.task != null) {
			images.resumeJob(true);
			return;
		}
		if (source == null || !confirmed || boxes.isEmpty()) return;
		try {
			JSONObject payload = new JSONObject()
				.put("workflow", "layer-decomposition")
				.put("size", size)
				.put("output_format", "png");
			// The random requestId links response.json to this task, which lets restore()
			// recognise a job that finished while the app was away.
			String requestId = java.util.UUID.randomUUID().toString();
			images.task = new JSONObject()
				.put("owner", images.owner)
				.put("requestId", requestId)
				.put("payload", payload)
				.put("startedAt", System.currentTimeMillis())
				.put("state", "submitting");
			// Task, owner, directory and copies of the boxes are captured now, so the work step
			// uses the values from the moment of submit even if fields change.
			JSONObject stored = images.task;
			String account = images.owner;
			File directory = directory();
			ArrayList<RectF> selectedBoxes = new ArrayList<>();
			for (RectF box : boxes) selectedBoxes.add(new RectF(box));
			images.run("正在提取红框内容，通常需要约 1–2 分钟…", () -> {
				// The pending task is committed synchronously before anything is uploaded; if that
				// write fails, the step stops before the request is sent.
				if (!images.preferences.edit()
					.putString("pending:" + account, stored.toString())
					.commit()) throw new IOException("cannot retain layer job");
				try {
					ImageAssets.Reference reference = boxed(directory, selectedBoxes);
					// Stops if the signed-in account changed during the work, so the upload is not
					// made for the wrong owner.
					if (!account.equals(images.flow.api.owner)) throw new IOException("account changed");
					JSONObject value = images.transport.file("/api/aoe/image", payload, reference);
					// The reply is stored on disk before it is decoded, so a crash during decoding
					// can still be recovered by restore().
					write(new File(directory, "response.json"),
						new JSONObject().put("requestId", requestId).put("response", value));
					return new Object[]{value, decode(value)};
				} catch (OutOfMemoryError ignored) {
					return new IOException("图片内存不足，请使用较小的图片。");
				} catch (Exception failure) {
					return failure;
				}
			}, value -> {
				if (value instanceof Exception) {
					Exception failure = (Exception) value;
					// Only a 4xx status other than 408 counts as rejected and drops the task with
					// a friendly message. Network errors, 5xx, 408 and other failures keep the
					// task marked "unknown" so it can be resumed later.
					boolean rejected = failure instanceof ApiClient.Failure
						&& ((ApiClient.Failure) failure).status >= 400
						&& ((ApiClient.Failure) failure).status < 500
						&& ((ApiClient.Failure) failure).status != 408;
					if (rejected) images.task = null;
					else images.task.put("state", "unknown");
					images.persist();
					images.status = rejected
						? ApiClient.friendly(failure)
						: "分层结果尚未确认，请稍后重新进入查看恢复结果；不会自动重复扣费提交。";
					refresh();
					return;
				}
				Object[] values = (Object[]) value;
				response = (JSONObject) values[0];
				editor = (Editor) values[1];
				images.task = null;
				images.persist();
				images.status = "分层完成：" + editor.layers.size() + " 个可编辑图层。";
				saveLayout();
				if (images.view != null) images.view.scrollToResult = true;
				refresh();
			});
		} catch (Exception ignored) {
			images.status("图片参数无法读取，请重新框选。");
		}
	}

	/**
	 * Accepts the reply wrapped in "data" or unwrapped. outputs[0] is the base image and
	 * outputs[1..] are layers, so 1–17 outputs give 0–16 layers.
	 */
	public final Editor decode(JSONObject value) throws IOException, JSONException {
		JSONObject data = value.optJSONObject("data");
		if (data == null) data = value;
		JSONArray outputs = data.getJSONArray("outputs");
		JSONArray rawLayers = data.optJSONArray("layers");
		if (outputs.length() < 1 || outputs.length() > 17) throw new IOException("invalid layer count");
		Editor result = new Editor();
		result.baseSrc = ImageHistory.source(outputs.getString(0));
		byte[] baseBytes = images.assets.reader.read(result.baseSrc);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(baseBytes, 0, baseBytes.length, bounds);
		// The base pixel size sets the composite size and the scale for absolute layer boxes.
		if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 6000 || bounds.outHeight > 6000) {
			throw new IOException("invalid output size");
		}
		result.width = bounds.outWidth;
		result.height = bounds.outHeight;
		result.base = ImageAssets.decode(baseBytes, 1024);
		// When the layers array is as long as outputs, its first entry belongs to the base and is
		// skipped. With 4 outputs and 4 entries, layer 1 reads entry 1; with 3 entries it reads
		// entry 0.
		boolean omittedBase = rawLayers != null && rawLayers.length() == outputs.length();
		for (int index = 1; index < outputs.length(); ++index) {
			Layer layer = new Layer();
			layer.src = ImageHistory.source(outputs.getString(index));
			if (layer.src.isEmpty()) throw new IOException("invalid layer source");
			JSONObject raw = rawLayers == null ? null : rawLayers.optJSONObject(index - 1 +
				(omittedBase ? 1 : 0));
			if (raw == null) raw = new JSONObject();
			layer.name = raw.optString("name", "图层 " + index);
			layer.description = raw.optString("description");
			layer.z = raw.optInt("z_index", index);
			JSONObject bounding = raw.optJSONObject("bounding_box");
			JSONArray normalized = bounding == null ? null : bounding.optJSONArray("normalized");
			JSONArray absolute = bounding == null ? null : bounding.optJSONArray("absolute");
			// Normalized boxes win, then absolute pixels scaled to 0–1000 (x 500 on a 2000-wide
			// base gives 250). Otherwise the layer covers the whole frame.
			if (normalized != null) layer.original = box(normalized);
			else if (absolute != null && absolute.length() == 4) layer.original = box(new JSONArray()
				.put(absolute.getDouble(0) / result.width * 1000)
				.put(absolute.getDouble(1) / result.height * 1000)
				.put(absolute.getDouble(2) / result.width * 1000)
				.put(absolute.getDouble(3) / result.height * 1000));
			else layer.original = new RectF(0, 0, 1000, 1000);
			layer.box = new RectF(layer.original);
			layer.preview = ImageAssets.decode(images.assets.reader.read(layer.src), 512);
			result.layers.add(layer);
		}
		// The list sort is stable, so layers with the same z keep their output order.
		result.layers.sort(Comparator.comparingInt(
			layer -> layer.z));
		return result;
	}

	/**
	 * Decodes the source at full resolution into a mutable bitmap and draws each box as a red
	 * outline. The stroke width is the larger of 4 and 0.6% of the shorter side, so 3000x2000
	 * gives 12 px. The result is written as boxed.jpg at quality 94, and the bitmap is recycled
	 * even on failure.
	 */
	public final ImageAssets.Reference boxed(File directory, List<RectF> selectedBoxes) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(source.file.getPath(), options);
		if (bitmap == null) throw new IOException("source decode failed");
		try {
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xFFFF2B2B);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Math.max(4, Math.min(bitmap.getWidth(), bitmap.getHeight()) * .006F));
			for (RectF selected : selectedBoxes) canvas.drawRect(
				selected.left / 1000 * bitmap.getWidth(),
				selected.top / 1000 * bitmap.getHeight(),
				selected.right / 1000 * bitmap.getWidth(),
				selected.bottom / 1000 * bitmap.getHeight(),
				paint);
			File output = new File(directory, "boxed.jpg");
			try (OutputStream stream = new FileOutputStream(output)) {
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 94, stream)) {
					throw new IOException("box encode failed");
				}
			}
			return new ImageAssets.Reference(output, "boxed.jpg", "image/jpeg", output.length());
		} finally {
			bitmap.recycle();
		}
	}

	public final void exportZip(Intent data) {
		// Accepts only a content URI and needs a decoded editor.
		if (data == null || data.getData() == null ||
			!"content".equals(data.getData().getScheme()) ||
			editor == null ||
			!images.editable()) return;
		Uri uri = data.getData();
		images.run("正在打包底图、图层和当前合成图…", () -> {
			try {
				File composite = compose();
				try (OutputStream stream = images.activity.getContentResolver().openOutputStream(uri, "w");
				     ZipOutputStream zip = new ZipOutputStream(stream)) {
					zip.putNextEntry(new ZipEntry("base.png"));
					zip.write(images.assets.reader.read(editor.baseSrc));
					zip.closeEntry();
					// Layers are numbered from 1 in their current z-sorted order, and their bytes
					// are written as the reader returns them.
					for (int index = 0; index < editor.layers.size(); ++index) {
						Layer layer = editor.layers.get(index);
						zip.putNextEntry(new ZipEntry(String.format(Locale.ROOT, "layer-%02d.png", index + 1)));
						zip.write(images.assets.reader.read(layer.src));
						zip.closeEntry();
					}
					zip.putNextEntry(new ZipEntry("edited-composite.png"));
					Files.copy(composite.toPath(), zip);
					zip.closeEntry();
				}
			} catch (OutOfMemoryError ignored) {
				// Out of memory is re-thrown as an IOException; other exceptions reach images.run
				// unchanged.
				throw new IOException("图片内存不足，请选择较小的输出尺寸。");
			}
			return null;
		}, ignored -> images.status("已下载全部；底图、图层和合成图已打包，未加入历史。"));
	}

	/**
	 * Renders at the base's full pixel size: the base is stretched over the whole canvas, then
	 * each visible layer is drawn into its box scaled from 0–1000. For example, left 250 on a
	 * 2000-wide base lands at 500 px. The result overwrites edited-composite.png in the owner
	 * folder.
	 */
	public final File compose() throws IOException {
		Bitmap result = Bitmap.createBitmap(editor.width, editor.height, Bitmap.Config.ARGB_8888);
		try {
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			drawFull(canvas, editor.baseSrc, new RectF(0, 0, editor.width, editor.height), paint);
			for (Layer layer : editor.layers) {
				if (!layer.visible) continue;
				drawFull(canvas, layer.src, new RectF(layer.box.left / 1000 * editor.width,
					layer.box.top / 1000 * editor.height,
					layer.box.right / 1000 * editor.width,
					layer.box.bottom / 1000 * editor.height), paint);
			}
			File output = new File(directory(), "edited-composite.png");
			try (OutputStream stream = new FileOutputStream(output)) {
				if (!result.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
					throw new IOException("compose failed");
				}
			}
			return output;
		} finally {
			result.recycle();
		}
	}

	/**
	 * Checks bounds before the full decode, so an out-of-range image fails before its pixels are
	 * allocated. The bitmap is stretched to fit target.
	 */
	public final void drawFull(Canvas canvas, String src, RectF target, Paint paint) throws IOException {
		byte[] bytes = images.assets.reader.read(src);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
		if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 6000 || bounds.outHeight > 6000) {
			throw new IOException("invalid layer dimensions");
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap == null) throw new IOException("layer decode failed");
		try {
			canvas.drawBitmap(bitmap, null, target, paint);
		} finally {
			bitmap.recycle();
		}
	}

	/**
	 * A pending job is resumed, not overridden. Otherwise the composite is uploaded and its URL
	 * becomes a history record, then the "saving" task is persisted before saveResults().
	 */
	public final void save() {
		if (images.loading || editor == null) return;
		if (images.task != null) {
			images.resumeJob(true);
			return;
		}
		images.run("正在合成并保存新图片…", () -> {
			try {
				File composite = compose();
				JSONObject value = images.transport.file(
					"/api/aoe/generated-images/save",
					new JSONObject(),
					new ImageAssets.Reference(composite,
					composite.getName(),
					"image/png",
					composite.length()));
				String src = ImageHistory.source(value.optString("url"));
				if (src.isEmpty()) throw new IOException("missing saved image");
				return new JSONObject()
					.put("id", "android_layer_" + java.util.UUID.randomUUID())
					.put("src", src)
					.put("filename", "AOE-edited-" + System.currentTimeMillis() + ".png")
					.put("prompt", "图片编辑")
					.put("createdAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT)
						.format(new Date()))
					.put("size", editor.width + "x" + editor.height)
					.put("quality", "Seedream 分层编辑")
					.put("format", "png");
			} catch (OutOfMemoryError ignored) {
				throw new IOException("图片内存不足，请选择较小的输出尺寸。");
			}
		}, result -> {
			JSONArray results = new JSONArray().put(result);
			images.task = new JSONObject()
				.put("owner", images.owner)
				.put("results", results)
				.put("state", "saving");
			images.persist();
			images.saveResults();
		});
	}

	/**
	 * Failures to build or export the record are ignored.
	 */
	public final void download(String source, String filename) {
		try {
			images.export(new JSONObject().put("src", source).put("filename", filename));
		} catch (Exception ignored) {
		}
	}

	public final void toggle(int index) {
		if (!editable()) return;
		// Flips visibility, which compose() honours, then persists the layout.
		editor.layers.get(index).visible = !editor.layers.get(index).visible;
		saveLayout();
		refreshControls();
	}

	/**
	 * Keeps the box size and clamps its position so it stays inside 0–1000; a box 300 wide moved
	 * to left 800 ends at 700. It does not save, so callers that need persistence call
	 * saveLayout() themselves.
	 */
	public final void move(int index, float left, float top) {
		Layer layer = editor.layers.get(index);
		float width = layer.box.width();
		float height = layer.box.height();
		left = Math.max(0, Math.min(1000 - width, left));
		top = Math.max(0, Math.min(1000 - height, top));
		layer.box.set(left, top, left + width, top + height);
		if (canvas != null) canvas.invalidate();
	}

	public final void nudge(float horizontal, float vertical) {
		// Needs a selected layer; -1 means none.
		if (!images.editable() || editor == null || editor.selected < 0) return;
		RectF box = editor.layers.get(editor.selected).box;
		move(editor.selected, box.left + horizontal, box.top + vertical);
		saveLayout();
	}

	public final void reset() {
		if (!images.editable() || editor == null) return;
		// Puts every box back to the position decoded from the reply and clears the selection.
		for (Layer layer : editor.layers) layer.box.set(layer.original);
		editor.selected = -1;
		saveLayout();
		refreshControls();
	}

	public final void refresh() {
		// Rendering happens only while a view exists and editing mode is on.
		if (images.view != null && images.editing) images.render();
	}

	public final void refreshControls() {
		if (images.view != null && images.editing) images.view.updateEditorControls();
	}

	public final boolean editable() {
		return images.editable();
	}

	/**
	 * Stores a box as left, top, right, bottom, the order box() reads back.
	 */
	public static JSONArray array(RectF box) throws JSONException {
		return new JSONArray().put(box.left).put(box.top).put(box.right).put(box.bottom);
	}

	/**
	 * Needs exactly four finite numbers. Each is clamped to 0–1000, and the corners are reordered
	 * so left ≤ right and top ≤ bottom; [900, -5, 100, 50] gives (100, 0, 900, 50).
	 */
	public static RectF box(JSONArray value) throws JSONException {
		if (value.length() != 4) throw new JSONException("invalid box");
		float[] numbers = new float[4];
		for (int index = 0; index < 4; ++index) {
			double number = value.getDouble(index);
			if (!Double.isFinite(number)) throw new JSONException("invalid box");
			numbers[index] = (float) Math.max(0, Math.min(1000, number));
		}
		return new RectF(Math.min(numbers[0], numbers[2]),
			Math.min(numbers[1], numbers[3]),
			Math.max(numbers[0], numbers[2]),
			Math.max(numbers[1], numbers[3]));
	}

	/**
	 * Writes a sibling ".tmp" file and then moves it over the target, so a failed write leaves the
	 * previous file in place.
	 */
	public static void write(File file, JSONObject value) throws IOException {
		File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
		Files.write(temporary.toPath(), value.toString().getBytes(StandardCharsets.UTF_8));
		Files.move(temporary.toPath(),
			file.toPath(),
			java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * One decoded layer: box is its current 0–1000 position and original its decoded one, used by
	 * reset(); preview is downsampled to 512.
	 */
	public static final class Layer {
		String src;
		String name;
		String description;
		RectF original;
		RectF box;
		int z;
		boolean visible = true;
		Bitmap preview;
	}

	/**
	 * Decoded reply: width and height are the base's pixel size, base is a 1024-limited preview,
	 * and selected is -1 when no layer is chosen.
	 */
	public static final class Editor {
		String baseSrc;
		Bitmap base;
		int width;
		int height;
		int selected = -1;
		final ArrayList<Layer> layers = new ArrayList<>();
	}
}
