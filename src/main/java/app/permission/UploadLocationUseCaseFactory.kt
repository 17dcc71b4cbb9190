/*
 * Supplies the lazy initializer for PermissionManager's use case, building an
 * UploadLocationUseCase over ApiClient.Holder.create().
 */
package app.permission

import app.api.ApiClient
import app.usecase.UploadLocationUseCase

object UploadLocationUseCaseFactory : () -> UploadLocationUseCase {
    override fun invoke(): UploadLocationUseCase {
        return UploadLocationUseCase(
            ApiClient.Holder.create()
        )
    }
}
