/*
 * Signs in to the IC5 forum through the user's browser. request asks the forum for a sign-in
 * request; the user confirms it on browserUrl, and await polls the forum until it hands out a
 * session with the member's name and id. The forum address is the system property
 * launcher.forum, by default the project's forum, else the community forum.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;

/** A signed-in forum member; session authenticates the launcher's cloud calls. */
final class ForumIdentity {
  private static final HttpClient HTTP = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10)).build();
  /** Read once, since the project file is bundled and await asks for the forum every second. */
  private static final URI PROJECT_FORUM =
      new DesktopProject(ForumIdentity.class).forum(URI.create("https://starfall.example/"));
  private final String session;
  private final String name;
  private final long id;

  private ForumIdentity(String session, String name, long id) {
    this.session = session;
    this.name = name;
    this.id = id;
  }

  /** A pending sign-in: the page to confirm it on, and the code the forum shows there. */
  record Request(URI browserUrl, String displayCode, String id) {
    /**
     * Asks every second for ten minutes; the forum answers 202 while the request waits, 200 with
     * the session once confirmed, and anything else when it was refused or is unknown.
     */
    ForumIdentity await() throws IOException, InterruptedException {
      Instant deadline = Instant.now().plus(Duration.ofMinutes(10));
      while (Instant.now().isBefore(deadline)) {
        var response = send(HttpRequest.newBuilder(forum().resolve("launcher/sign-in?request=" + id)).GET());
        if (response.statusCode() == 200) {
          var body = json(response);
          return new ForumIdentity(body.get("session").getAsString(), body.get("name").getAsString(),
              body.get("id").getAsLong());
        }
        if (response.statusCode() != 202) throw new IOException("HTTP " + response.statusCode());
        Thread.sleep(1000);
      }
      throw new IOException("sign_in_timeout");
    }
  }

  static Request request() throws IOException, InterruptedException {
    var response = send(HttpRequest.newBuilder(forum().resolve("launcher/sign-in"))
        .POST(HttpRequest.BodyPublishers.noBody()));
    if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
    var body = json(response);
    String id = body.get("request").getAsString();
    return new Request(forum().resolve("launcher/confirm?request=" + id), body.get("code").getAsString(), id);
  }

  String session() { return session; }

  String name() { return name; }

  long id() { return id; }

  /**
   * Sent without waiting, since it runs on the event thread; the launcher forgets the identity
   * either way, and a session the forum missed ends when it expires there.
   */
  void signOut() {
    HTTP.sendAsync(HttpRequest.newBuilder(forum().resolve("launcher/sign-out"))
        .header("X-Play-Game-Session", session).POST(HttpRequest.BodyPublishers.noBody()).build(),
        HttpResponse.BodyHandlers.discarding());
  }

  /** The member signs in where the launcher links the forum, unless a setting points elsewhere. */
  private static URI forum() {
    String setting = System.getProperty("launcher.forum");
    return setting != null ? URI.create(setting) : PROJECT_FORUM;
  }

  private static HttpResponse<String> send(HttpRequest.Builder request)
      throws IOException, InterruptedException {
    return HTTP.send(request.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private static JsonObject json(HttpResponse<String> response) throws IOException {
    try {
      return JsonParser.parseString(response.body()).getAsJsonObject();
    } catch (RuntimeException exception) {
      throw new IOException("Invalid forum response", exception);
    }
  }
}
