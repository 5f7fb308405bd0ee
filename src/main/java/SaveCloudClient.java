/*
 * Talks to a session-authenticated HTTP API that lists, uploads, downloads and deletes zipped save
 * archives for one of two games. Every call starts from request, which builds the query from the
 * game's parameter and an action and attaches the session header. List, upload and delete go
 * through json, which checks for one expected status and parses a size-bounded JSON object.
 * Failures become IOExceptions, using the server's "error" string when it parses. Downloads stream
 * into a temporary file and are moved into place only after size and SHA-256 checks pass.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/** Client for the forum-authenticated cloud save archive API. */
final class SaveCloudClient {
  /**
   * 128 shifted left by 20 is 128 × 1,048,576 = 134,217,728 bytes, the upper bound for both
   * uploaded files and listed archive sizes.
   */
  static final long MAX_ARCHIVE = 128L << 20;

  /** The system property launcher.cloud points the client at another save cloud. */
  private static final URI ENDPOINT =
      URI.create(System.getProperty("launcher.cloud", "https://saves.example/launcher-builder/"));
  /**
   * Shared by every instance; only connecting is limited here, while each request gets its own
   * three-minute timeout in request.
   */
  private static final HttpClient HTTP = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10)).build();
  private final URI endpoint;
  private final String session;
  private final Game game;

  enum Game {
    /**
     * The parameter is the query key under which the action is sent.
     */
    TERRARIA("terrariaSaves"), STALKER("stalkerSaves");
    final String parameter;
    Game(String parameter) { this.parameter = parameter; }
  }

  SaveCloudClient(Game game, ForumIdentity identity) {
    this(game, ENDPOINT, identity.session());
  }

  SaveCloudClient(Game game, URI endpoint, String session) {
    // The session must be exactly 64 lowercase hex characters, and null is rejected the same way.
    if (session == null || !session.matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("session_required");
    }
    this.game = Objects.requireNonNull(game);
    this.endpoint = endpoint;
    this.session = session;
  }

  record Archive(String id, long size, Instant created) {
    Archive {
      // A null id throws NullPointerException here; list catches that and any
      // IllegalArgumentException as RuntimeException and rethrows IOException.
      if (!id.matches("[a-f0-9]{32}") || size < 1 || size > MAX_ARCHIVE) {
        throw new IllegalArgumentException("Invalid archive metadata");
      }
    }
  }

  record Listing(List<Archive> archives, long used, long quota) {}

  Listing list() throws IOException, InterruptedException {
    var response = json(request("list").GET().build(), 200);
    try {
      var archives = new ArrayList<Archive>();
      for (var value : response.getAsJsonArray("archives")) {
        var object = value.getAsJsonObject();
        // Checked before adding, so at most 64 entries are accepted and a 65th fails the whole
        // listing.
        if (archives.size() >= 64) throw new IOException("Invalid archive list");
        archives.add(new Archive(object.get("id").getAsString(),
            object.get("size").getAsLong(),
            Instant.ofEpochSecond(object.get("created").getAsLong())));
      }
      return new Listing(List.copyOf(archives), response.get("used").getAsLong(),
          response.get("quota").getAsLong());
    } catch (RuntimeException exception) {
      throw new IOException("Invalid cloud response", exception);
    }
  }

  void upload(Path file, boolean backup) throws IOException, InterruptedException {
    long size = Files.size(file);
    // Empty files are rejected as well, with the same message.
    if (size < 1 || size > MAX_ARCHIVE) throw new IOException("archive_too_large");
    var builder = request("upload")
        .header("Content-Type", "application/zip")
        .header("X-Play-Game-SHA256", sha256(file));
    if (backup) builder.header("X-Play-Game-Backup", "automatic");
    json(builder.PUT(HttpRequest.BodyPublishers.ofFile(file)).build(), 201);
  }

  void download(Archive archive, Path destination) throws IOException, InterruptedException {
    // NOFOLLOW_LINKS makes even a dangling symbolic link at the destination count as existing.
    if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
      throw new FileAlreadyExistsException(destination.toString());
    }
    // Created next to the destination so the final move stays in the same directory.
    Path temporary = Files.createTempFile(destination.getParent(), ".cloud-save-download-", ".tmp");
    try {
      var response = HTTP.send(request("download&backup=" + archive.id()).GET().build(),
          HttpResponse.BodyHandlers.ofInputStream());
      try (var input = response.body()) {
        if (response.statusCode() != 200) throw error(response.statusCode(), input);
        String expectedSha = response.headers().firstValue("X-Play-Game-SHA256").orElse("");
        if (!expectedSha.matches("[a-f0-9]{64}")) throw new IOException("checksum_required");
        try (var output = Files.newOutputStream(temporary)) {
          byte[] buffer = new byte[65_536];
          // Reads exactly the listed size; for 100,000 bytes that is 65,536 then 34,464.
          long remaining = archive.size();
          while (remaining > 0) {
            int wanted = (int) Math.min(remaining, buffer.length);
            int read = input.read(buffer, 0, wanted);
            if (read == -1) throw new IOException("size_mismatch");
            output.write(buffer, 0, read);
            remaining -= read;
          }
          // A further byte means the body is longer than the listing claimed.
          if (input.read() != -1) throw new IOException("size_mismatch");
        }
        if (!expectedSha.equals(sha256(temporary))) throw new IOException("checksum_mismatch");
      }
      // Without REPLACE_EXISTING, this move fails if something appeared at the destination
      // meanwhile.
      Files.move(temporary, destination);
    } finally {
      // After a successful move the temporary path is gone, so this removes only partial or
      // rejected downloads.
      Files.deleteIfExists(temporary);
    }
  }

  void delete(Archive archive) throws IOException, InterruptedException {
    json(request("delete&backup=" + archive.id()).DELETE().build(), 200);
  }

  private HttpRequest.Builder request(String action) {
    // For example, list on Terraria resolves "?terrariaSaves=list" against the endpoint, and
    // download or delete appends "&backup=" plus the archive id.
    return HttpRequest.newBuilder(endpoint.resolve("?" + game.parameter + "=" + action))
        .header("X-Play-Game-Session", session).timeout(Duration.ofMinutes(3));
  }

  private static JsonObject json(HttpRequest request, int success)
      throws IOException, InterruptedException {
    var response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
    try (var input = response.body()) {
      if (response.statusCode() != success) throw error(response.statusCode(), input);
      // Reading one byte past 64 KiB detects an oversized body without buffering the rest.
      byte[] body = input.readNBytes(64 * 1024 + 1);
      if (body.length > 64 * 1024) throw new IOException("Invalid cloud response");
      try {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
      } catch (RuntimeException exception) {
        throw new IOException("Invalid cloud response", exception);
      }
    }
  }

  private static IOException error(int status, InputStream input) throws IOException {
    // At most 2048 bytes are read, and any parse failure falls back to "HTTP " plus the status.
    String text = new String(input.readNBytes(2048), StandardCharsets.UTF_8);
    try {
      return new IOException(JsonParser.parseString(text)
          .getAsJsonObject().get("error").getAsString());
    } catch (RuntimeException exception) {
      return new IOException("HTTP " + status, exception);
    }
  }

  private static String sha256(Path file) throws IOException {
    try (var input = new DigestInputStream(Files.newInputStream(file),
        MessageDigest.getInstance("SHA-256"))) {
      input.transferTo(OutputStream.nullOutputStream());
      // HexFormat.of() gives lowercase hex, which matches the 64-character pattern download
      // checks.
      return HexFormat.of().formatHex(input.getMessageDigest().digest());
    } catch (NoSuchAlgorithmException exception) {
      // SHA-256 must be present on every Java platform, so reaching this is unexpected.
      throw new IllegalStateException(exception);
    }
  }
}
