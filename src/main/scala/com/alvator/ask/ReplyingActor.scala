package com.alvator.ask

import akka.actor.Actor

/** A request whose reply is a T. */
trait Replyable[T]

/**
 * Replies to the sender with receiveReplyable's result for a Replyable message and hands every
 * other message to receiveOther.
 */
trait ReplyingActor extends Actor {
  def receiveReplyable[T]: PartialFunction[Replyable[T], T]

  def receiveOther: PartialFunction[Any, Unit]

  def receive: Receive = {
    case request: Replyable[t] => sender() ! receiveReplyable[t](request)
    case other => receiveOther(other)
  }
}
