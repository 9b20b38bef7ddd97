/** Stand-in for the engine's check builders: find, validate, name and save an extracted value. */
package io.gatling.core.check

import io.gatling.commons.util.Equality
import io.gatling.commons.validation._
import io.gatling.core.session.{ Expression, Session }

trait CheckBuilder[T, P] {
  def build[C](materializer: CheckMaterializer[?, C, ?, ?]): C
}

object CheckBuilder {

  trait Final[T, P] extends CheckBuilder[T, P] {
    def name(n: String): Final[T, P]
    def logActualValueInError(enabled: Boolean): Final[T, P]
    def saveAs(key: String): Final[T, P]
  }

  trait Validate[T, P, X] extends Final[T, P] {
    def is(expected: Expression[X])(implicit equality: Equality[X]): Final[T, P]
    def not(unexpected: Expression[X])(implicit equality: Equality[X]): Final[T, P]
    def in(expected: Seq[X]): Final[T, P]
    def in(expected: Expression[Seq[X]]): Final[T, P]
    def exists: Final[T, P]
  }

  trait Find[T, P, X] extends Validate[T, P, X] {
    def find: Validate[T, P, X]
  }

  /**
   * Adds nothing here; the engine's MultipleFind also offers indexed find, findAll and count.
   */
  trait MultipleFind[T, P, X] extends Find[T, P, X]

  /** Resolves the expectation from the session: its description and the test on the actual value. */
  type Validator[X] = Session => Validation[(String, Option[X] => Boolean)]

  /** The one implementation behind every step; its default validation is exists. */
  class Default[T, P, X](
      extractor: P => Validation[Option[X]],
      displayName: String,
      validator: Validator[X] = (_: Session) => Success(("exists", (_: Option[X]).isDefined)),
      customName: Option[String] = None,
      displayActualValue: Boolean = true,
      saveAsKey: Option[String] = None
  ) extends MultipleFind[T, P, X] {

    private def copy(
        validator: Validator[X] = validator,
        customName: Option[String] = customName,
        displayActualValue: Boolean = displayActualValue,
        saveAsKey: Option[String] = saveAsKey
    ): Default[T, P, X] = new Default(extractor, displayName, validator, customName, displayActualValue, saveAsKey)

    /**
     * Returns this builder unchanged; in the engine, find selects the first occurrence.
     */
    override def find: Validate[T, P, X] = this
    override def name(n: String): Final[T, P] = copy(customName = Some(n))
    override def logActualValueInError(enabled: Boolean): Final[T, P] = copy(displayActualValue = enabled)
    override def saveAs(key: String): Final[T, P] = copy(saveAsKey = Some(key))

    override def is(expected: Expression[X])(implicit equality: Equality[X]): Final[T, P] =
      copy(validator = expected(_).map(e => (s"is($e)", _.exists(equality.equals(_, e)))))
    override def not(unexpected: Expression[X])(implicit equality: Equality[X]): Final[T, P] =
      copy(validator = unexpected(_).map(u => (s"not($u)", !_.exists(equality.equals(_, u)))))
    override def in(expected: Seq[X]): Final[T, P] = in((_: Session) => Success(expected))
    override def in(expected: Expression[Seq[X]]): Final[T, P] =
      copy(validator = expected(_).map(seq => (seq.mkString("in(", ",", ")"), _.exists(seq.contains))))
    override def exists: Final[T, P] = copy(validator = (_: Session) => Success(("exists", (_: Option[X]).isDefined)))

    override def build[C](materializer: CheckMaterializer[?, C, ?, ?]): C = {
      val m = materializer.asInstanceOf[CheckMaterializer[T, C, Any, P]]
      m.specialize(new Check[Any] {
        override def check(response: Any, session: Session): Validation[Session] = {
          val label = customName.getOrElse(displayName)
          for {
            prepared <- m.preparer(response)
            actual <- extractor(prepared)
            expectation <- validator(session)
            checked <-
              if (expectation._2(actual)) Success(saveAsKey.fold(session)(key => actual.fold(session)(session.set(key, _))))
              else if (displayActualValue) Failure(s"$label.${expectation._1}, but actually ${actual.fold("found nothing")(a => s"found $a")}")
              else Failure(s"$label.${expectation._1} failed")
          } yield checked
        }
      })
    }
  }
}
