package app.permission

import app.api.ApiClient
import app.usecase.UploadLocationUseCase

object ClientFactory : () -> UploadLocationUseCase {
    override fun invoke(): UploadLocationUseCase {
        return UploadLocationUseCase(
            ApiClient.Holder.create()
        )
    }
}
