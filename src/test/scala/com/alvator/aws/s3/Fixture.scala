package com.alvator.aws.s3

import java.io.ByteArrayInputStream
import java.net.URL

import akka.actor.{ActorSystem, Props}
import akka.pattern.ask
import com.alvator.aws.api.S3API._
import stubs.S3Stub

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.io.Source
import scala.sys.process._

/** What the tests share: the started S3 stand-in, a config whose secret is encrypted as the README says, the actor. */
object Fixture {
  S3Stub.start

  /** Encrypts as the README's openssl lines do, with the AMBIENCE_KEY that the build sets. */
  def encrypt(plain: String): String = {
    val lines = Source.fromFile("README.md").getLines().filter(l => l.contains("openssl") && !l.contains("`")).mkString("\n")
    Process(Seq("bash", "-c", lines), None, "SECRET" -> plain).!!.trim
  }

  val config = S3Config("test-bucket", "access-key", encrypt("secret-key"))
  implicit val s3: S3 = new S3(config)
  lazy val module = ActorSystem("test").actorOf(Props[S3Module])

  def askModule(request: Any): Any = Await.result(module.?(request)(config.timeout), 30.seconds)
  def await(f: Future[S3Response]): S3Response = Await.result(f, 30.seconds)
  def fo(name: String, text: String) = S3FO(name, stream(text))
  def stream(text: String) = new ByteArrayInputStream(text.getBytes("UTF-8"))
  def stored(key: String, bucket: String = "test-bucket"): Option[String] = S3Stub.objects.get((bucket, key)).map(new String(_, "UTF-8"))
  def download(url: String): String = new String(new URL(url).openStream().readAllBytes(), "UTF-8")
}
