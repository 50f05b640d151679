/*
 * Runs the same kinds of jobs two ways against the in-memory S3 server and prints each reply.
 * First it sends messages to an S3Module actor and awaits them with the config's timeout. Then it
 * runs services on an implicit S3 and json4s formats, awaiting each Future through Fixture.
 */
package com.alvator.aws.s3

import akka.actor.{ActorSystem, Props}
import akka.pattern.ask
import com.alvator.aws.api.S3API._
import org.json4s.DefaultFormats
import stubs.S3Stub

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

case class Note(text: String, stars: Int)

/** The README's example: a caller of the actor and of the services, against the S3 stand-in. */
object Example extends App {
  S3Stub.start
  /**
   * Referring to Fixture runs its initializer, which calls S3Stub.start again; start is a lazy
   * val, so the servers are created only once.
   */
  val config = S3Config("test-bucket", "access-key", Fixture.encrypt("secret-key"))

  val system = ActorSystem("example")
  val module = system.actorOf(Props[S3Module])
  def askModule(request: Any) = Await.result(module.?(request)(config.timeout), 30.seconds)
  println(askModule(PutRequest(null, config, "example", "hello.txt", S3FO("hello.txt", Fixture.stream("Hello, S3")))))
  // This reads the key that the put above stored, "example" and "hello.txt" joined by one slash;
  // any other reply than GetResponse ends the program with a MatchError.
  askModule(GetRequest(config, "example/hello.txt")) match {
    case GetResponse(in, _) => println("GetResponse: " + new String(in.readAllBytes(), "UTF-8"))
  }

  implicit val s3: S3 = new S3(config)
  implicit val formats: DefaultFormats = DefaultFormats
  println(Fixture.await(PutObject[Note]().run("example/note.json", Note("hello", 5))))
  println(Fixture.await(GetObject[Note]().run("example/note.json")))
  println(Fixture.await(GetFilePaths().run("example")))
  // Expiry is an absolute epoch-millisecond instant, here one hour after now.
  println(Fixture.await(GetPresignedURL().run("example/hello.txt", System.currentTimeMillis + 3600000)))
  sys.exit() // the stand-in's server threads would keep the JVM up
}
