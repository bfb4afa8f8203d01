{
    "Landscape saved successfuly": "Landscape saved successfully"
}
