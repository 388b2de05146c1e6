package com.renrovel.anytimetelemedicine.repository.model
