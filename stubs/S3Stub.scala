/*
 * Stand-in for Amazon S3, which can't be had here: a small server on the JDK's HttpServer that
 * holds objects in memory. HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443 with a self-signed key
 * made by keytool. The SDK reaches it by -Djdk.net.hosts.file=stubs/hosts (bucket hosts to
 * 127.0.0.1) and -Dcom.amazonaws.sdk.disableCertChecking=true.
 */
package stubs

import java.io.{ByteArrayOutputStream, File, FileInputStream}
import java.net.{InetSocketAddress, URLDecoder, URLEncoder}
import java.security.{KeyStore, MessageDigest}
import javax.net.ssl.{KeyManagerFactory, SSLContext}

import com.sun.net.httpserver._

import scala.collection.concurrent.TrieMap
import scala.sys.process._

object S3Stub {
  /** The objects, by (bucket, key). */
  val objects = TrieMap[(String, String), Array[Byte]]()

  lazy val start: Unit = {
    val http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0)
    val https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0)
    https.setHttpsConfigurator(new HttpsConfigurator(sslContext()))
    for (server <- Seq(http, https)) {
      server.createContext("/", new HttpHandler { def handle(ex: HttpExchange): Unit = try serve(ex) finally ex.close() })
      server.start()
    }
  }

  private def sslContext(): SSLContext = {
    val store = new File("target/s3stub.p12")
    if (!store.exists)
      Seq(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "s3",
        "-dname", "CN=s3.amazonaws.com", "-storetype", "PKCS12", "-storepass", "s3stub", "-keystore", store.getPath).!!
    val keys = KeyStore.getInstance("PKCS12")
    keys.load(new FileInputStream(store), "s3stub".toCharArray)
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(keys, "s3stub".toCharArray)
    val context = SSLContext.getInstance("TLS")
    context.init(kmf.getKeyManagers, null, null)
    context
  }

  private def md5(bytes: Array[Byte]) = MessageDigest.getInstance("MD5").digest(bytes).map("%02x".format(_)).mkString

  /** Decodes an aws-chunked body: `<hex-size>;chunk-signature=...\r\n<data>\r\n`, up to a chunk of size 0. */
  private def unchunk(body: Array[Byte]): Array[Byte] = {
    val out = new ByteArrayOutputStream
    var at = 0
    var size = -1
    while (size != 0) {
      val eol = body.indexOfSlice("\r\n".getBytes, at)
      size = Integer.parseInt(new String(body, at, eol - at).takeWhile(_ != ';'), 16)
      out.write(body, eol + 2, size)
      at = eol + 4 + size
    }
    out.toByteArray
  }

  private def reply(ex: HttpExchange, status: Int, body: Array[Byte] = Array(), etag: String = null): Unit = {
    if (etag != null) ex.getResponseHeaders.set("ETag", "\"" + etag + "\"")
    ex.getResponseHeaders.set("Content-Type", "application/xml")
    ex.sendResponseHeaders(status, if (body.isEmpty) -1 else body.length)
    ex.getResponseBody.write(body)
  }

  private def xml(ex: HttpExchange, status: Int, body: String) = reply(ex, status, body.getBytes("UTF-8"))

  /**
   * No request signature or expiry is checked here. Any request is served, including an expired
   * presigned URL, which S3 would refuse.
   */
  private def serve(ex: HttpExchange): Unit = {
    val bucket = ex.getRequestHeaders.getFirst("Host").stripSuffix(".s3.amazonaws.com")
    val key = ex.getRequestURI.getPath.stripPrefix("/")
    val headers = ex.getRequestHeaders
    ex.getRequestMethod match {
      // Every HEAD gets 200, for a bucket or a key, present or not, whereas S3 answers 404 for a
      // missing object or bucket.
      case "HEAD" =>
        ex.getResponseHeaders.set("x-amz-bucket-region", "us-east-1")
        reply(ex, 200)
      case "PUT" if headers.containsKey("x-amz-copy-source") =>
        val source = URLDecoder.decode(headers.getFirst("x-amz-copy-source"), "UTF-8").stripPrefix("/").split("/", 2)
        objects.get((source(0), source(1))) match {
          case Some(bytes) =>
            objects((bucket, key)) = bytes
            xml(ex, 200, s"<CopyObjectResult><ETag>&quot;${md5(bytes)}&quot;</ETag>" +
              "<LastModified>2026-01-01T00:00:00.000Z</LastModified></CopyObjectResult>")
          case None => notFound(ex)
        }
      case "PUT" =>
        val raw = ex.getRequestBody.readAllBytes()
        val chunked = Option(headers.getFirst("x-amz-content-sha256")).exists(_.startsWith("STREAMING-"))
        val bytes = if (chunked) unchunk(raw) else raw
        // Any bucket name is accepted and filled on first write; S3 answers NoSuchBucket for a
        // bucket that does not exist.
        objects((bucket, key)) = bytes
        reply(ex, 200, etag = md5(bytes))
      case "GET" if key.isEmpty =>
        val query = Option(ex.getRequestURI.getRawQuery).getOrElse("").split("&").map(_.split("=", 2))
          .collect { case Array(k, v) => k -> URLDecoder.decode(v, "UTF-8") }.toMap
        val prefix = query.getOrElse("prefix", "")
        val marker = query.getOrElse("marker", "")
        def encode(s: String) = if (query.get("encoding-type").contains("url")) URLEncoder.encode(s, "UTF-8") else s
        // As on S3, one listing holds at most 1000 keys, those after the marker.
        val all = objects.toSeq.collect { case ((`bucket`, k), bytes) if k.startsWith(prefix) && k > marker => k -> bytes }
        val contents = all.sortBy(_._1).take(1000).map { case (k, bytes) =>
          s"<Contents><Key>${encode(k)}</Key><Size>${bytes.length}</Size><ETag>&quot;${md5(bytes)}&quot;</ETag>" +
            "<LastModified>2026-01-01T00:00:00.000Z</LastModified></Contents>"
        }
        xml(ex, 200, s"<ListBucketResult><Name>$bucket</Name><Prefix>${encode(prefix)}</Prefix>" +
          s"<IsTruncated>${all.size > 1000}</IsTruncated>${contents.mkString}</ListBucketResult>")
      case "GET" =>
        objects.get((bucket, key)) match {
          // Objects are always sent as application/xml here, while S3 returns the content type
          // stored with the object.
          case Some(bytes) => reply(ex, 200, bytes, md5(bytes))
          case None => notFound(ex)
        }
      case "DELETE" =>
        objects.remove((bucket, key))
        reply(ex, 204)
    }
  }

  private def notFound(ex: HttpExchange) =
    xml(ex, 404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>")
}
