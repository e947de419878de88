/*
 * Wraps a load's outcome as one of three statuses, made only through the three factories, so a
 * caller checks isLoading, isSuccess or isError before reading the data.
 */
package yo.host.ui.landscape.repository;

/**
 * A load in progress, its data, or its failure.
 */
public class LoadResult<T> {
    private static final int LOADING = 0;
    private static final int SUCCESS = 1;
    private static final int ERROR = 2;

    /**
     * Always one of the three constants above; each status check compares against it.
     */
    private final int status;
    /**
     * Only success sets this; loading and error leave it null, and success(null) is allowed too.
     */
    private final T data;

    private LoadResult(int status, T data) {
        this.status = status;
        this.data = data;
    }

    public static <T> LoadResult<T> loading() {
        return new LoadResult<>(LOADING, null);
    }

    public static <T> LoadResult<T> success(T data) {
        return new LoadResult<>(SUCCESS, data);
    }

    public static <T> LoadResult<T> error() {
        return new LoadResult<>(ERROR, null);
    }

    public boolean isLoading() {
        return status == LOADING;
    }

    public boolean isSuccess() {
        return status == SUCCESS;
    }

    public boolean isError() {
        return status == ERROR;
    }

    public T getData() {
        return data;
    }
}
