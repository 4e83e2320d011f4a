// Stand-in for the host (DataFixerUpper), not served by any registry here: only the members this mod calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Either a value or an error message. */
public final class DataResult<R>
{
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error)
    {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value)
    {
        return new DataResult<>(value, null);
    }

    /**
     * Unlike DataFixerUpper's DataResult, an error here carries no partial result, so map and
     * flatMap on an error keep only the message.
     */
    public static <R> DataResult<R> error(Supplier<String> message)
    {
        return new DataResult<>(null, message);
    }

    public boolean isSuccess()
    {
        return error == null;
    }

    public boolean isError()
    {
        return error != null;
    }

    public Optional<R> result()
    {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<String> errorMessage()
    {
        return isError() ? Optional.of(error.get()) : Optional.empty();
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function)
    {
        return isSuccess() ? success(function.apply(value)) : error(error);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function)
    {
        return isSuccess() ? function.apply(value) : error(error);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E
    {
        if (isError())
        {
            throw exception.apply(error.get());
        }
        return value;
    }

    public R getOrThrow()
    {
        return getOrThrow(IllegalStateException::new);
    }

    @Override
    public String toString()
    {
        return isSuccess() ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error.get() + "']";
    }
}
